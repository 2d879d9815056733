/*
 * Serializable data holder for one priced entry: a label, a name and a long time, plus double
 * fields for last close, open, high, low, buy, sell and new prices.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class HangqingObject implements Serializable {

    public double last_close;
    public long time;
    public double buy_price;
    public double high;
    public String label;
    public double open;
    public String name;
    public double low;
    public double sell_price;
    public double new_price;

}
