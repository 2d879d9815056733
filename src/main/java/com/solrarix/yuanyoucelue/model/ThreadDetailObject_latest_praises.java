/*
 * Serializable data holder for one entry of ThreadDetailObject's latest_praises list, with avatar,
 * realname, dateline and uid.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class ThreadDetailObject_latest_praises implements Serializable {

    public String avatar;
    public String realname;
    public String dateline;
    public int uid;

}
