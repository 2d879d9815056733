/*
 * Serializable holder combining integer type and status codes with one nested
 * NotificationObject_Post and one NotificationObject_Thread.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class NotificationObject implements Serializable {

    public int type;
    public NotificationObject_Post post;
    public int status;
    public NotificationObject_Thread thread;

}
