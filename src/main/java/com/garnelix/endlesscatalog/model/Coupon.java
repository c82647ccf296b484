/*
 * Plain holder for one coupon offer's store id, texts, link, code and source.
 */
package com.garnelix.endlesscatalog.model;

public class Coupon {
    public String storeId;
    public String title;
    public String description;
    public String offerUrl;
    public String couponCode;
    public String anchor;
    public String source;
}
