/*
 * Serializable data holder for one entry of ThreadDetailObject's latest_posts list. It nests a
 * ThreadDetailObject_Latest_Posts_post_author beside flat author, avatar and nickname fields.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class ThreadDetailObject_Latest_Posts implements Serializable {

    public int pid;
    public String author;
    public int authorid;
    public ThreadDetailObject_Latest_Posts_post_author post_author;
    public String message;
    public String avatar;
    public String dateline;
    public String nickname;

}
