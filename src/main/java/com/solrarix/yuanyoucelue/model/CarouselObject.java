/*
 * Serializable data holder with three public string fields (cover, title, url) and no behaviour.
 */
package com.solrarix.yuanyoucelue.model;

import java.io.Serializable;

public class CarouselObject implements Serializable {

    public String cover;
    public String title;
    public String url;

}
