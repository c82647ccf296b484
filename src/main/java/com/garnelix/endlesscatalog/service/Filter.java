/*
 * Holds the parameters of one catalog search as entries of this map under private keys, with typed
 * getters and setters that cast the stored values back. The constructor and initializeProperties
 * fill in defaults. create(Uri) rebuilds a Filter from request parameters. getQueryParams turns
 * the current state into service parameters named by ServiceConstants, adding fixed API values and
 * the session id from Settings. getQueryParamsString and process then render that map as a query
 * string or append it to a Uri. Paging is kept as a page number, and every position is derived
 * from it and PAGE_SIZE.
 */
package com.garnelix.endlesscatalog.service;

import android.location.Location;
import android.net.Uri;

import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.utils.ConnectionUtils;
import com.garnelix.endlesscatalog.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Filter that is responsible for changing request string parameters
 *
 */
public class Filter extends HashMap<String, Object> {
    
    private static final long serialVersionUID = -1272026542624858680L;
    
    /**
     * All position arithmetic below uses this constant, even after setItemCount changes the count
     * sent to the service.
     */
    public static final int PAGE_SIZE = 30;
    
    /**
     * Internal map keys. They differ from the wire names in ServiceConstants, so the map itself is
     * never sent as it stands.
     */
    private static final String KEY_ITEM_COUNT = "itemCount";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_PAGE = "page";
    private static final String KEY_PRICE_MAX = "price_max";
    private static final String KEY_PRICE_MIN = "price_min";
    private static final String KEY_SORT_ORDER = "sort_order";
    private static final String KEY_TERMS = "terms";
    /**
     * Also used as a wire parameter name: getQueryParams writes it as a marker and create reads it
     * back.
     */
    private static final String KEY_MAIN_STORE_ID = "main_store_id";
    private static final String KEY_IS_SCAN = "isScan";
    private static final String KEY_STORES = "stores";
    private static final String KEY_IMAGE_SIZE = "image_size";
    
    /**
     * Terms may be null. Defaults are applied after the terms, so every new Filter has 30 items,
     * page 0, relevance sort, no scan and an empty mutable store set.
     */
    public Filter(String searchTerms) {
        super();
        put(KEY_TERMS, searchTerms);
        initializeProperties();
    }
    
    @Override
    public boolean equals(Object o) {
        // Page, item count, stores and image size are not compared, so filters that differ only in
        // page are equal.
        if(o == null || !(o instanceof Filter)) return false;
        Filter f2 = (Filter)o;
        // Each check fails when one side is null and the other is not, so terms match only when
        // both are null or both are equal; the price and sort checks follow the same pattern.
        if(getTerms() != null && !getTerms().equals(f2.getTerms()) || f2.getTerms() != null
                && !f2.getTerms().equals(getTerms())) return false;
        if(getPriceMax() != null && !getPriceMax().equals(f2.getPriceMax()) || f2.getPriceMax() != null 
                && !f2.getPriceMax().equals(getPriceMax())) return false;
        if(getPriceMin() != null && !getPriceMin().equals(f2.getPriceMin()) || f2.getPriceMin() != null 
                && !f2.getPriceMin().equals(getPriceMin())) return false;
        if(getSortOrder() != null && !getSortOrder().equals(f2.getSortOrder()) || f2.getSortOrder() != null
                && !f2.getSortOrder().equals(getSortOrder())) return false;
        // Unboxes both scan flags, which the constructor sets to false.
        if(!isScan().equals(f2.isScan())) return false;
        // Location and main store are checked only from this side: when this filter has none, any
        // value in f2 is accepted.
        if(getLocation() != null && !getLocation().equals(f2.getLocation())) return false;
        String siteId = getMainStoreId();
        if(siteId != null && !siteId.equals(f2.getMainStoreId())) return false;
        return true;
    }
    
    /**
     * Unlike equals, this test is symmetric; a null filter counts as having no location, so two
     * missing locations match.
     */
    public boolean compareLocation(Filter f) {
        String location = getLocation();
        String f2Location = f == null ? null : f.getLocation();
        if(location != null && !location.equals(f2Location)
                || f2Location != null && !f2Location.equals(location)) return false;
        return true; 
    }

    private void initializeProperties() {
        put(KEY_ITEM_COUNT, PAGE_SIZE);
        put(KEY_PAGE, 0);
        put(KEY_SORT_ORDER, ServiceConstants.SORT_BY_RELEVANCE);
        put(KEY_IS_SCAN, false);
        // create clears and refills this set in place rather than replacing it.
        put(KEY_STORES, new HashSet<String>());
    }

    public String getMainStoreId() {
        return (String) super.get(KEY_MAIN_STORE_ID);
    }
    
    public void setMainStoreId(String mainStoreId) {
        super.put(KEY_MAIN_STORE_ID, mainStoreId);
    }
    
    public void setMinImageSize(int imageSize) {
        super.put(KEY_IMAGE_SIZE, imageSize);
    }
    
    public Integer getMinImageSize() {
        return (Integer) super.get(KEY_IMAGE_SIZE);
    }

    public void setStores(Set<String> stores) {
        super.put(KEY_STORES, stores);
    }
    
    @SuppressWarnings("unchecked")
    public Set<String> getStores() {
        return (Set<String>) super.get(KEY_STORES);
    }
    
    /**
     * Rounds down to a page boundary by integer division, e.g. position 45 gives page 1, whose
     * start position is 30.
     */
    public void setStartPosition(int position) {
        setPage(position / Filter.PAGE_SIZE);
    }
    
    /**
     * Example: page 2 starts at 60, so the next page starts at 90.
     */
    public int getNextPageStartPosition() {
        return getStartPosition() + PAGE_SIZE;
    }
    
    /**
     * On page 0 this returns 0 instead of -30; on page 3 it returns 60 - 30 = 30.
     */
    public Integer getPrevPageStartPosition() {
        return getPage() > 0 ? getStartPosition() - PAGE_SIZE : 0;
    }
    
    public Integer getStartPosition() {
        return getPage() * PAGE_SIZE;
    }
    
    /**
     * The position just past this page's last item, e.g. 30 on page 0, whose items occupy 0 to 29.
     */
    public Integer getLastPosition() {
        return getStartPosition() + PAGE_SIZE ;
    }
    
    public String getTerms() {
        return (String) get(KEY_TERMS);
    }

    public void setTerms(String terms) {
        put(KEY_TERMS, terms);
    }

    public Integer getItemCount() {
        return (Integer) get(KEY_ITEM_COUNT);
    }

    public void setItemCount(Integer itemCount) {
        put(KEY_ITEM_COUNT, itemCount);
    }

    public Double getPriceMin() {
        return (Double) get(KEY_PRICE_MIN);
    }

    public void setPriceMin(Double priceMin) {
        put(KEY_PRICE_MIN, priceMin);
    }

    public Double getPriceMax() {
        return (Double) get(KEY_PRICE_MAX);
    }

    public void setPriceMax(Double priceMax) {
        put(KEY_PRICE_MAX, priceMax);
    }

    public Integer getPage() {
        return (Integer) get(KEY_PAGE);
    }

    public void setPage(Integer page) {
        put(KEY_PAGE, page);
    }
    
    public String getSortOrder() {
        return (String) get(KEY_SORT_ORDER);
    }

    /**
     * Public callers choose one of the three ServiceConstants orders; only create sets a raw URI
     * value, which may be null.
     */
    private void setSortOrder(String sortOrder) {
        put(KEY_SORT_ORDER, sortOrder);
    }

    public String getLocation() {
        return (String) get(KEY_LOCATION);
    }
    
    /**
     * The cast selects the private String overload, which stores null; the Location overload
     * ignores null.
     */
    public void resetLocation() {
        setLocation((String) null);
    }
    
    private void setLocation(String location) {
        put(KEY_LOCATION, location);
    }
    
    /**
     * A null location leaves any stored location unchanged.
     */
    public void setLocation(Location location) {
        if(location != null) {
            setLocation(location.getLatitude(), location.getLongitude());
        }
    }
    
    /**
     * Each coordinate is formatted with six fixed decimal places, and the two are joined by a
     * comma, latitude first.
     */
    private void setLocation(double latitude, double longitude) {
        final DecimalFormat decimalFormat = StringUtils.getDecimalFormat("0.000000");
        setLocation(decimalFormat.format(latitude) + "," + decimalFormat.format(longitude));
    }

    /**
     * Whether this filter is for a scan.
     */
    public Boolean isScan() {
        return (Boolean) get(KEY_IS_SCAN);
    }
    
    public void setScan(Boolean scan) {
        put(KEY_IS_SCAN, scan);
    }

    public void setSortOrderByPrice() {
        setSortOrder(ServiceConstants.SORT_BY_PRICE);
    }

    public void setSortOrderByDistance() {
        setSortOrder(ServiceConstants.SORT_BY_DISTANCE);
    }

    public void setSortOrderByRelative() {
        setSortOrder(ServiceConstants.SORT_BY_RELEVANCE);
    }
    
    public String getQuery() {
        return getQueryParamsString(getPage());
    }
    
    /**
     * Builds the query for page + 1 without changing the stored page.
     */
    public String getQueryNextPage() {
        return getQueryParamsString(getPage() + 1);
    }

    /**
     * Returns null on page 0 because there is no earlier page.
     */
    public String getQueryPrevPage() {
        return getPage() > 0 ? getQueryParamsString(getPage() - 1) : null;
    }

    /**
     * Page and page size are parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException. Location is stored raw, and a missing location stores null.
     */
    public static Filter create(Uri uri) {
        Filter filter = new Filter(uri.getQueryParameter(ServiceConstants.SEARCH_TERM_KEY));
        filter.setLocation(uri.getQueryParameter(ServiceConstants.LOCATION_KEY));
        String page = uri.getQueryParameter(ServiceConstants.PAGE_KEY);
        if (page != null) {
            filter.setPage(Integer.parseInt(page));
        }
        String itemCount = uri.getQueryParameter(ServiceConstants.RESULT_COUNT_KEY);
        if (itemCount != null) {
            filter.setItemCount(Integer.parseInt(itemCount));
        }
        // Unlike page and count, this is set even when the parameter is absent, which replaces the
        // relevance default with null.
        filter.setSortOrder(uri.getQueryParameter(ServiceConstants.SORT_BY_KEY));
        decodePrice(uri.getQueryParameter(ServiceConstants.PRICE_KEY), filter);
        filter.getStores().clear();
        String stores = uri.getQueryParameter(ServiceConstants.STORES_FILTER_KEY);
        String mainStore = uri.getQueryParameter(KEY_MAIN_STORE_ID);
        // If the main_store_id marker is present, the whole store value becomes the main store id.
        // Otherwise it is split on commas into the store set. This mirrors how getQueryParams
        // writes these two parameters.
        if(stores != null) {
            if(mainStore == null) {
                final String[] strings = stores.split(",");
                filter.getStores().addAll(Arrays.asList(strings));
            } else {
                filter.setMainStoreId(stores);
            }
        }
        // Scan is detected by the key text appearing anywhere in the URI string, regardless of its
        // value.
        filter.setScan(uri.toString().indexOf(ServiceConstants.SCAN_KEY) != -1);
        return filter;
    }

    /**
     * Only a value that splits into exactly two parts is applied, e.g. "5.00-20.00" gives 5.0 and
     * 20.0. "-5-10" splits into three parts and is ignored. Non-numeric parts throw
     * NumberFormatException.
     */
    protected static void decodePrice(String encodedPrice, Filter filter) {
        if (encodedPrice != null) {
            final String[] minMax = encodedPrice.split(ServiceConstants.PRICE_FILTER_SERAPATOR);
            if (minMax.length == 2) {
                filter.setPriceMin(Double.parseDouble(minMax[0]));
                filter.setPriceMax(Double.parseDouble(minMax[1]));
            }
        }
    }

    protected String encodePrice() {
        // null means no price parameter at all; an empty string starts the encoding when either
        // bound is set.
        String price = (getPriceMin() == null && getPriceMax() == null) ? null : "";
        if (price != null) {
            final DecimalFormat df = StringUtils
                    .getDecimalFormat("0.00");
            // A missing bound is filled with its default string, e.g. min 5 and no max gives
            // "5.00-10000000".
            price += ((getPriceMin() != null) ? df.format(getPriceMin())
                    : ServiceConstants.PRICE_MIN_DEFAULT);
            price += ServiceConstants.PRICE_FILTER_SERAPATOR;
            price += ((getPriceMax() != null) ? df.format(getPriceMax())
                    : ServiceConstants.PRICE_MAX_DEFAULT);
        }
        return price;
    }

    public String getQueryParamsString(int page) {
        return ConnectionUtils.buildQueryFromMap(getQueryParams(page));
    }
    
    /**
     * The page is passed in rather than read from state, so next and previous queries can be built
     * without changing the filter.
     */
    public Map<String, Object> getQueryParams(int page) {
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put(ServiceConstants.SEARCH_TERM_KEY, getTerms());
        result.put(ServiceConstants.API_CHILDREN_KEY, ServiceConstants.API_CHILDREN_VALUE);
        result.put(ServiceConstants.API_KEY, ServiceConstants.API_VALUE);
        result.put(ServiceConstants.API_VERSION_KEY, ServiceConstants.API_VERSION_VALUE);
        result.put(ServiceConstants.PERSONALIZED_KEY, ServiceConstants.PERSONALIZED_VALUE);
        result.put(ServiceConstants.APP_FILTER_VERSION_KEY, ServiceConstants.APP_FILTER_VERSION_VALUE);
        
        Integer minImageSize = getMinImageSize();
        if(minImageSize != null) {
            result.put(ServiceConstants.IMAGE_SIZE_FILTER_KEY, minImageSize);
        }
        
        // Scan mode sends the scan flag instead of page, page size, sort order and price.
        if (isScan()) {
            result.put(ServiceConstants.SCAN_KEY, ServiceConstants.SCAN_VALUE);
        } else {
            result.put(ServiceConstants.PAGE_KEY, String.valueOf(page));
            result.put(ServiceConstants.RESULT_COUNT_KEY, String.valueOf(getItemCount()));
            result.put(ServiceConstants.SORT_BY_KEY, getSortOrder());
            
            String price = encodePrice();
            if(price != null) {
                result.put(ServiceConstants.PRICE_KEY, price);
            }
        }
        
        final String location = getLocation();
        if (location != null) {
            result.put(ServiceConstants.LOCATION_KEY, location);
        }
        
        // A main store id takes precedence over the store set. The true marker tells create to
        // read the store value as a single main store id.
        String mainStore = getMainStoreId();
        if(mainStore != null) {
            result.put(ServiceConstants.STORES_FILTER_KEY, mainStore);
            result.put(KEY_MAIN_STORE_ID, true);
        } else if(getStores().size() > 0) {
            StringBuilder sb = new StringBuilder();
            Set<String> storesIds = getStores();
            // Joins the ids with commas, with no trailing comma, in the set's iteration order.
            for(Iterator<String> i = storesIds.iterator(); i.hasNext();) {
                sb.append(i.next());
                if(i.hasNext()) {
                    sb.append(",");
                }
            }
            result.put(ServiceConstants.STORES_FILTER_KEY, sb.toString());
        }
        
        // The session id comes from the Settings singleton and is sent only when non-null.
        final String flsId = Settings.INSTANCE.getSessionId();
        if(flsId != null) {
            result.put(ServiceConstants.SESSION_ID_KEY, flsId);
        }
        return result;
    }

    /**
     * Parameters are appended to the URI's existing query, so the parameters it already has are
     * kept.
     */
    public Uri process(Uri uri) {
        return process(uri.buildUpon(), getPage());
    }

    /**
     * Keys come from a HashMap, so the order of appended parameters is not fixed.
     */
    private Uri process(Uri.Builder uriBuilder, int page) {
        final Map<String, Object> map = getQueryParams(page);
        for (String key : map.keySet()) {
            Object value = map.get(key);
            // A null value (no terms or sort order) is left out, as buildQueryFromMap does.
            if (value != null) {
                uriBuilder.appendQueryParameter(key, value.toString());
            }
        }
        return uriBuilder.build();
    }
}
