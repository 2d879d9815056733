/*
 * Serializable data holder with string fields for title, source, date, summary, web address,
 * category name and two content fields, plus integer commentnum and aid.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class NewsContentObject implements Serializable {

    public String title;
    public String from;
    public String date;
    public int commentnum;
    public String summary;
    public int aid;
    public String webaddr;
    public String catname;
    public String content;
    public String content1;

}
