/*
 * Serializable data holder pairing a string date and long id with two double values, net_position
 * and change.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class ETFContentObject implements Serializable {

    public String date;
    public long id;
    public double net_position;
    public double change;

}
