/*
 * Serializable data holder nested in NotificationObject as its post field; it carries author,
 * nickname, avatar, message, dateline and integer uid and nid.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class NotificationObject_Post implements Serializable {

    public String author;
    public String dateline;
    public int uid;
    public String message;
    public String avatar;
    public int nid;
    public String nickname;
}
