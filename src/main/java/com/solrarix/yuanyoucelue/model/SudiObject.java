/*
 * Holds one list item that SudiFragment fills from the JSON fields tid, time, from and title; tid
 * is the key for filtering and for opening the item.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class SudiObject implements Serializable {
    public int tid;
    public String time;
    public String from;
    public String title;
}
