package com.garnelix.endlesscatalog.service;

/**
 * The collection interface defines constants that are helpful to build data
 * provider response parsers.
 * 
 */
public interface ServiceConstants {

    /**
     * Base path of tree data provider response
     */
    public static final String DATA_PATH = "/data";

    /**
     * Path to the stores tree in the response
     */
    public static final String STORES_PATH = DATA_PATH + "/searchobj/location";

    /**
     * Path to the products tree in the response
     */
    public static final String PRODUCTS_PATH = DATA_PATH + "/searchobj/items";

    /**
     * Path to the coupons tree in the response
     */
    public static final String COUPONS_PATH = DATA_PATH
            + "/searchobj/relatedchildren/normal/offerslist/items";

    /**
     * Path to the coupons tree in scan result in the response
     */
    public static final String COUPONS_PATH_IN_SCAN_RESULTS = DATA_PATH
            + "/searchobj/relatedchildren/searchproduct/offerslist/items";

    /**
     * Path to the list of items in the response
     */
    public static final String LIST_ITEMS_PATH = DATA_PATH + "/list/items";

    /**
     * Path to the total count node in the response
     */
    public static final String TOTAL_PATH = DATA_PATH + "/searchobj/total";

    /**
     * Characters that are used to separate parts of path
     */
    public static final String PATH_SEPARATOR = "/";

    public static final String QUERY_SEPARATOR = "?";

    /**
     * Key of products tree in parsed response
     */
    public static final String PRODUCTS_KEY = "normal";

    /**
     * Key of stores tree in parsed response
     */
    public static final String STORES_KEY = "sites";

    public static final String SUCCESS_KEY = "success";

    public static final String TOTAL_KEY = "0";

    public static final String LIST_TYPE = "listname";

    public static final String ITEM_TYPE = "itemtype";

    public static final String ITEM_ID = "itemid";

    public static final String METADATA_KEY = "metadata";

    public static final String SEARCH_TERM_KEY = "query";
    public static final String PRICE_KEY = "price";
    /**
     * Used by Filter.encodePrice when no minimum price is set.
     */
    public static final String PRICE_MIN_DEFAULT = "0.01";
    /**
     * Used by Filter.encodePrice when no maximum price is set.
     */
    public static final String PRICE_MAX_DEFAULT = "10000000";
    public static final String PAGE_KEY = "page";
    public static final String SORT_BY_KEY = "sortby";
    /**
     * Carries the filter's item count, which may differ from Filter.PAGE_SIZE.
     */
    public static final String RESULT_COUNT_KEY = "pagesize";
    public static final String LOCATION_KEY = "location";
    /**
     * Filter.create treats any URI containing this text as a scan.
     */
    public static final String SCAN_KEY = "filter[scan]";
    public static final String SCAN_VALUE = "1";
    public static final String SESSION_ID_KEY = "flsid";

    /**
     * Holds either comma-separated store ids or a single main store id.
     */
    public static final String STORES_FILTER_KEY = "store";

    public static final String SORT_BY_RELEVANCE = "rel";
    public static final String SORT_BY_DISTANCE = "distance";
    public static final String SORT_BY_PRICE = "price_asc";

    public static final String API_CHILDREN_KEY = "apirelatedchildren";
    public static final String API_CHILDREN_VALUE = "offerslist,tags";

    public static final String API_KEY = "filter[apikey]";
    public static final String API_VALUE = "androidapp";
    
    /**
     * Sent only when a minimum image size has been set on the filter.
     */
    public static final String IMAGE_SIZE_FILTER_KEY = "filter[minimagesize]";
    
    public static final String APP_FILTER_VERSION_KEY = "filter[appversion]";
    public static final String APP_FILTER_VERSION_VALUE = "1.1.3";    

    public static final String API_VERSION_KEY = "apiversion";
    public static final String API_VERSION_VALUE = "0.1";

    public static final String PERSONALIZED_KEY = "personalized";
    public static final String PERSONALIZED_VALUE = "0";
    
    public static final String PANDORA_APP_ID_KEY = "appId";
    public static final String PANDORA_APP_ID_VALUE = "catalog-android";
    public static final String PANDORA_COBRAND_KEY = "cobrand";
    public static final String PANDORA_COBRAND_VALUE = "thefind";
    // Price filter value separator
    public static final String PRICE_FILTER_SERAPATOR = "-";
}
