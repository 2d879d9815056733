/*
 * Serializable data holder with an integer cid and string author, message, date and avatar fields,
 * and no behaviour.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class NewsCommentObject implements Serializable {

    public int cid;
    public String author;
    public String message;
    public String date;
    public String avatar;
}
