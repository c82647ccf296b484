package com.garnelix.endlesscatalog.service.retailigence;

import com.garnelix.endlesscatalog.utils.ConnectionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable set of search parameters. Each field is boxed, so null means the parameter is left out
 * of the query.
 */
public class RetailigenceRequest {
	public static final String ATTR_BARCODE = "barcode";
	public static final String ATTR_EXPANDRESULTS = "expandresults";
	public static final String ATTR_KEYWORDS = "keywords";
	public static final String ATTR_LATITUDE = "latitude";
	public static final String ATTR_LONGITUDE = "longitude";
	public static final String ATTR_PAGE = "page";
	public static final String ATTR_PAGE_SIZE = "pageSize";
	public static final String ATTR_RANGE = "range";
	public static final String ATTR_RETAILER_ID = "retailerid";
	public static final String ATTR_ZIP = "zip";
	
	private String barcode;
	private Double latitude;
	private Double longitude;
	private String keyword;
	private String zip;
	private Integer range;
	private Boolean expandresults;
	private Integer page;
	private Integer pageSize;
	

	private String retailerid;
	
	
	
	
	/**
	 * @return the barcode
	 */
	public String getBarcode() {
		return barcode;
	}
	/**
	 * @param barcode the barcode to set
	 */
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	/**
	 * @return the latitude
	 */
	public Double getLatitude() {
		return latitude;
	}
	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	/**
	 * @return the longitude
	 */
	public Double getLongitude() {
		return longitude;
	}
	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	/**
	 * @return the keyword
	 */
	public String getKeyword() {
		return keyword;
	}
	/**
	 * @param keyword the keyword to set
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	/**
	 * @return the zip
	 */
	public String getZip() {
		return zip;
	}
	/**
	 * @param zip the zip to set
	 */
	public void setZip(String zip) {
		this.zip = zip;
	}
	
	
	
	/**
	 * @return the range
	 */
	public Integer getRange() {
		return range;
	}
	/**
	 * @param range the range to set
	 */
	public void setRange(Integer range) {
		this.range = range;
	}
	
	
	public Boolean getExpandresults() {
		return expandresults;
	}
	
	/**
	 * @param expandresults the expandresults to set
	 */
	public void setExpandresults(Boolean expandresults) {
		this.expandresults = expandresults;
	}
	/**
	 * @return the page
	 */
	public Integer getPage() {
		return page;
	}
	
	/**
	 * @param page the page to set
	 */
	public void setPage(Integer page) {
		this.page = page;
	}
	/**
	 * @return the pageSize
	 */
	public Integer getPageSize() {
		return pageSize;
	}
	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}
	/**
	 * @return the retailerid
	 */
	public String getRetailerid() {
		return retailerid;
	}
	/**
	 * @param retailerid the retailerid to set
	 */
	public void setRetailerid(String retailerid) {
		this.retailerid = retailerid;
	}
	
	/**
	 * Only fields that are not null are sent. Latitude and longitude go out together, and only
	 * when both are set; in that case zip is dropped. Example: latitude 37.4, longitude null, zip
	 * "94301" gives zip=94301 and no coordinates. Parameter order follows HashMap iteration.
	 */
	public String getRequestString() {
		Map<String, Object> params = new HashMap<String, Object>();
		if(barcode!=null) {
			params.put(ATTR_BARCODE, barcode);
		}
		if(expandresults != null) {
			params.put(ATTR_EXPANDRESULTS, expandresults);
		}
		if(keyword != null) {
			params.put(ATTR_KEYWORDS, keyword);
		}
		
		if(latitude != null && longitude != null) {
			params.put(ATTR_LATITUDE, latitude);
			params.put(ATTR_LONGITUDE, longitude);
		} else if(zip != null){
			params.put(ATTR_ZIP, zip);
		}
		
		if(page != null) {
			params.put(ATTR_PAGE, page);
		}
		if(pageSize != null) {
			params.put(ATTR_PAGE_SIZE, pageSize);
		}
		
		if(range != null) {
			params.put(ATTR_RANGE, range);
		}
		
		if(retailerid != null) {
			params.put(ATTR_RETAILER_ID, retailerid);
		}
		
		return ConnectionUtils.buildQueryFromMap(params);
		
	}
	
}
