/*
 * Groups column-name constants for product, store, coupon and saved-item records, together with
 * integer codes for scan result types. The nested interfaces share constants through inheritance:
 * MyProductColumns combines product columns with the saved-item columns from MyFindsColumns.
 * Several constants in different groups hold the same string, so one column name can appear in
 * product, store and coupon records.
 */
package com.garnelix.endlesscatalog.service;

/**
 * Final, with only static members, so it serves purely as a namespace.
 */
public final class TheFind {

    /**
     * Column names present in every row: an id and a type.
     */
    public static class BaseColumns {
        public static final String _ID = "_id";
        public static final String _TYPE = "_type";
    }

    /**
     * Product fields. STORE_ID, StoreColumns.ID, MyStoreColumns.ID and CouponColumns.STORE_ID all
     * hold "merchant_uniqsiteid", and STORE_DISTANCE equals StoreColumns.DISTANCE.
     */
    public interface ProductColumns {
        public static final String TITLE = "product_title";
        public static final String URL = "merchant_buyurl";
        public static final String IMAGE_URL = "product_image";
        public static final String STORE_SITE_ID = "merchant_siteid";
        public static final String STORE_ID = "merchant_uniqsiteid";
        public static final String STORE_NAME = "merchant_name";
        public static final String STORE_DISTANCE = "result_distance";
        public static final String PRICE = "product_price";
        public static final String FREESHIPPING = "product_freeshipping";
        public static final String SHIPPING = "product_shipping";
        public static final String DESCRIPTION = "product_description";
        public static final String IS_SALE = "product_issale";
        public static final String COUPONS = "coupons";
        public static final String IS_HEADER = "AF_isHeader";
        public static final String UPC = "product_ean";
        public static final String RESULT_TYPE = "result_type";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String KEY = "product_ddkey";
    }

    /**
     * Recent-search records add only the metadata column, whose name matches
     * ServiceConstants.METADATA_KEY.
     */
    public interface MyRecentColumns extends MyFindsColumns {
        public static final String TEMRS = "metadata";
    }

    /**
     * Declares nothing of its own; both parent interfaces declare MODIFIED_TIME with the same
     * value.
     */
    public interface MyProductColumns extends ProductColumns, MyFindsColumns {
    }

    /**
     * Columns shared by every saved-item group through extension. ITEM_ID has the same value as
     * ServiceConstants.ITEM_ID.
     */
    public interface MyFindsColumns {
        public static final String MODIFIED_TIME = "modified_time";
        public static final String ITEM_KEY = "itemKEY";
        public static final String DELETED = "deleted";
        public static final String ITEM_ID = "itemid";
    }

    public interface MyRecentScansColumns extends MyFindsColumns {
    }

    /**
     * Saved stores use "siteid" for STORE_ID, not the "merchant_siteid" used by
     * StoreColumns.SITE_ID.
     */
    public interface MyStoreColumns extends MyFindsColumns {
        public static final String STORE_ID = "siteid";
        public static final String ID = "merchant_uniqsiteid";
        public static final String STORE_NAME = "store";
    }

    /**
     * Column names for store table
     */
    public interface StoreColumns {
        /**
         * Store id from service
         */
        public static final String ID = "merchant_uniqsiteid";
        /**
         * Same value as ProductColumns.STORE_SITE_ID.
         */
        public static final String SITE_ID = "merchant_siteid";
        public static final String SITE_NAME = "merchant_sitename";
        /**
         * Name of store
         */
        public static final String NAME = "store_bizname";
        /**
         * Phone number of store
         */
        public static final String PHONE = "store_phone";
        /**
         * Distance related to current location
         */
        public static final String DISTANCE = "result_distance";
        /**
         * Street address line
         */
        public static final String ADDRESS_STREET = "store_streetaddr";
        /**
         * Address parts after the street, then the coordinates as separate longitude and latitude
         * columns.
         */
        public static final String ADDRESS_CITY = "store_city";
        public static final String ADDRESS_STATE = "store_state";
        public static final String ADDRESS_ZIP = "store_zip";
        public static final String LOCATION_LON = "store_lon";
        public static final String LOCATION_LAT = "store_lat";
    }

    /**
     * STORE_ID holds the same value as the product and store id columns, so a coupon row carries
     * the same store id column.
     */
    public interface CouponColumns {
        public static final String CODE = "couponcode";
        public static final String URL = "titleurl";
        public static final String ANCHOR = "anchor";
        public static final String DESCRIPTION = "description";
        public static final String TITLE = "title";
        public static final String SOURCE = "source";
        public static final String STORE_ID = "merchant_uniqsiteid";
    }

    /**
     * Integer codes for scan result types, running from 2 to 8.
     */
    public static class Scan {
        public static final int TYPE_SCAN_ITEM = 2;
        public static final int TYPE_GOOGLE = 3;
        public static final int TYPE_BING = 4;
        public static final int TYPE_NEARBY = 5;
        public static final int TYPE_EXACT_ITEM = 6;
        public static final int TYPE_SIMILAR = 7;
        public static final int TYPE_AD = 8;
    }
}
