/*
 * Serializable data holder with an integer uid and string username, nickname, pwd and avatar
 * fields.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class UserObject implements Serializable {
    public int uid;
    public String username;
    public String nickname;
    public String pwd;
    public String avatar;
}
