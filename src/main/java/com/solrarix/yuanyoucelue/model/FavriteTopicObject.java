/*
 * Serializable data holder with integer fid and tid plus string title, fname and dateline.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class FavriteTopicObject implements Serializable {
    public int fid;
    public int tid;
    public String title;
    public String fname;
    public String dateline;
}
