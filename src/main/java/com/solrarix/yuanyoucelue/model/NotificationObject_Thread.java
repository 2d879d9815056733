/*
 * Serializable data holder nested in NotificationObject as its thread field, with an integer tid
 * and string fields.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class NotificationObject_Thread implements Serializable {

    public String image;
    public String author;
    public String message;
    public int tid;
    public String nickname;

}
