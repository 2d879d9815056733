/*
 * Serializable data holder whose image and reply fields hold lists of ImageObject and ReplyObject.
 * Its integer fields include author id, tid, kind and counts named against, opinion and praise.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;
import java.util.List;

public class PostObject implements Serializable {
    public String message;
    public String author;
    public int authorid;
    public String avatar;
    public int against;
    public int opinion;
    public String dateline;
    public String customstatus;
    public List<ImageObject> image;
    public List<ReplyObject> reply;
    public int tid;
    public int kind;
    public int praise;
}
