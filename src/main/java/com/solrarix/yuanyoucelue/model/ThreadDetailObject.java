/*
 * Serializable data holder built from three nested types: one ThreadDetailObject_ImageObject in
 * image, and lists of ThreadDetailObject_Latest_Posts and ThreadDetailObject_latest_praises.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;
import java.util.List;

public class ThreadDetailObject implements Serializable {


    public String author;
    public int authorid;
    public int tid;
    public String subject;
    public String message;
    public ThreadDetailObject_ImageObject image;
    public int replies;
    public String dateline;
    /**
     * Two boolean flags sit beside the integer praise count and replies.
     */
    public boolean isFavorite;
    public boolean isPraised;
    public int praise;
    public String avatar;
    public String nickname;
    public List<ThreadDetailObject_Latest_Posts> latest_posts;
    public List<ThreadDetailObject_latest_praises> latest_praises;

}
