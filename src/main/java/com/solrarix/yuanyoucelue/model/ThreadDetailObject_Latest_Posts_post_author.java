/*
 * Serializable data holder nested in ThreadDetailObject_Latest_Posts as post_author, with an
 * integer uid and string fields.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class ThreadDetailObject_Latest_Posts_post_author implements Serializable {

    public String nickname;
    public String regdate;
    public String username;
    public String avatar;
    public int uid;

}
