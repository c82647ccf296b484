/*
 * Plain holder for a store location, its contact details and its coupons; two stores are equal
 * when uniqsiteid, phone and address all match.
 */
package com.garnelix.endlesscatalog.model;

import java.util.ArrayList;
import java.util.List;

public class Store {
    public double latitude;
    public double logitude;
    public String uniqsiteid;
    public String phone;
    public String sitename;
    public String address;
    public String zip;
    public String state;
    public String siteId;
    public String city;
    public String country;
    /**
     * Starts as an empty list rather than null, so coupons can be added at once.
     */
    public List<Coupon> coupons=new ArrayList<Coupon>();

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof Store) {
            Store that = (Store) o;
            // Dereferences this store's fields, so uniqsiteid, phone and address must not be null
            // here.
            return (this.uniqsiteid.equals(that.uniqsiteid) &&
                    this.phone.equals(that.phone) &&
                    this.address.equals(that.address));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only uniqsiteid, which equals also requires to match, so equal stores always
        // share a hash code.
        return this.uniqsiteid.hashCode();
    }
}
