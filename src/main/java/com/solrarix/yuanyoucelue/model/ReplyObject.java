/*
 * Serializable data holder, used in PostObject's reply list, with message and author data for both
 * the author and the last author, plus an integer pid.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class ReplyObject implements Serializable {

    public String message;
    public String author;
    public int authorid;
    public String last_author;
    public int last_authorid;
    public int pid;

}
