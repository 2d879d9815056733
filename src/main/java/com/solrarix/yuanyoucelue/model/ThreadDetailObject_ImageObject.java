/*
 * Serializable data holder used as ThreadDetailObject's image, with a string attachment and an
 * integer remote field.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class ThreadDetailObject_ImageObject implements Serializable {

    public String attachment;
    public int remote;

}
