/*
 * Serializable data holder with three public string fields named square, large and radio.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class ImageObject implements Serializable {

    public String square;
    public String large;
    public String radio;

}
