/*
 * Serializable data holder with public fields for catname, title, an integer aid, pic and summary,
 * and no behaviour.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class CaijingriliObject implements Serializable {

    public String catname;
    public String title;
    public int aid;
    public String pic;
    public String summary;

}
