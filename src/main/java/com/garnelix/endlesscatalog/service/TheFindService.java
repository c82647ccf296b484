/*
 * Builds request URLs for the catalog's web API and returns each JSON reply, covering saved-item
 * lists, account lookups, search, login, logout, registration, settings and Facebook sign-in. Each
 * public method builds a parameter map or query string and resolves its path through
 * Settings.INSTANCE.getApiServerUrl. It then ends in this class's readData override, which adds
 * appId and cobrand before handing the URL to AbstractHTTPService. Session state comes from
 * Settings: the session id for list calls and Facebook sign-in, and cookies for every request.
 */
package com.garnelix.endlesscatalog.service;

import android.net.Uri;

import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.FacebookInfo;
import com.garnelix.endlesscatalog.model.LoginInfo;
import com.garnelix.endlesscatalog.parser.AccountInfoParser;
import com.garnelix.endlesscatalog.parser.FacebookInfoParser;
import com.garnelix.endlesscatalog.parser.UserInfoParser;
import com.garnelix.endlesscatalog.utils.ConnectionUtils;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TheFindService extends AbstractHTTPService{

	private static final String ACCOUNT_INFO_PATH = "/user/info.js";
	public static final String API_VERSION = "0.1";
	public static final String SEARCH_PRODUCT_URL_PATH = "/product/lookup.js";
	public static final String MYFIND_API_URL_PATH = "/myfinds/list.js";
	public static final String LOGIN_API_URL_PATH = "/user/login.js";
	public static final String REGISTER_API_URL_PATH = "/user/register.popup";
	public static final String VISUAL_SEARCH_URL_PATH = "/search/visual.js";
	public static final String SETTINGS_API_URL_PATH = "/user/settings.js";
	public static final String LOGOUT_API_URL_PATH = "/user/logout.js";
	private static final String MYFIND_REMOVE_API_URL_PATH = "/myfinds/remove.js";
	private static final String MYFIND_ADD_API_URL_PATH = "/myfinds/add.js";
	public static final String SEARCH_URL_PATH = "/search/new.js";

	public static TheFindService INSTANCE = new TheFindService();

	/* (non-Javadoc)
	 * @see com.garnelix.endlesscatalog.service.AbstractHTTPService#getCookies()
	 */
	@Override
	protected String getCookies() {
		// Cookies are read from the shared Settings on each request, so every call carries
		// whatever cookies it holds at that moment.
		return Settings.INSTANCE.getCookies();
	}


	/**
	 * Every request of this service passes through here, including those built by the helpers
	 * below, so appId and cobrand end up on each URL; Uri.Builder appends them after any query
	 * already present, e.g. .../search/new.js?q=x becomes
	 * ...?q=x&appId=catalog-android&cobrand=thefind.
	 */
	@Override
	protected JSONObject readData(String rawUrl) throws Exception {
		Uri.Builder builder = Uri.parse(rawUrl).buildUpon();
		builder.appendQueryParameter("appId", "catalog-android");
		builder.appendQueryParameter("cobrand", "thefind");

		return super.readData(builder.build().toString());
	}
	
	
	
	/**
	 * Replaces any query already in url with the one built from params; with null params the URL
	 * is returned as parsed, query included. The built query is set as already encoded, so
	 * Uri.Builder does not encode it again.
	 */
	private Uri createUri(String url, Map params) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if(params != null) {
			builder.encodedQuery(ConnectionUtils.buildQueryFromMap(params));
		}
		
		return builder.build();
	}
	
	
	/**
	 * Base parameters shared by the list, account and list-edit calls; the session id is read from
	 * Settings on each call. Callers add their own keys to the returned mutable map.
	 */
	private Map createMyFindsParams() {
		Map params = new HashMap();
        params.put("apiversion", API_VERSION);
        params.put("filter[appversion]", "1.1.3");
        
		String sessionId = Settings.INSTANCE.getSessionId(); 
        params.put("flsid", sessionId);
        return params;
	}
	
	public JSONObject loadMyFindsList(ListType listType) throws Exception {
		Map params = createMyFindsParams();
		params.put("listname", listType.getName());
		Uri uri = createUri(Settings.INSTANCE.getApiServerUrl(MYFIND_API_URL_PATH), params);
		return readData(uri.toString());
	}
	
	
	public JSONObject loadAccountInfo() throws Exception {
		Map params = createMyFindsParams();
		Uri uri = createUri(Settings.INSTANCE.getApiServerUrl(ACCOUNT_INFO_PATH), params);
		return readData(uri.toString());
	}
	
	/**
	 * Shared body of addToList and removeFromList, which differ only in the endpoint passed as
	 * apiUrl; the product type is sent as its numeric value in string form.
	 */
	private JSONObject listOperation(String apiUrl, ListType listType, ProductType productType, String productId) throws Exception {
		Map params = createMyFindsParams();
		params.put("listname", listType.getName());
		params.put("itemtype", String.valueOf(productType.getValue()));
		params.put("itemid", productId);
		Uri uri = createUri(apiUrl, params);
		return readData(uri.toString());
	}
	
	
	/**
	 * Scans the entries of a saved-items object, whose values must be objects with an itemid
	 * string, else JSONException is thrown; returns the first match in key iteration order, or
	 * null. E.g. {"a":{"itemid":"5"}} with productId "5" returns the inner object.
	 */
	public JSONObject findMyFindsListItem(JSONObject mysFinds, String productId) throws JSONException {
		JSONObject result = null;
		Iterator<String> iterator = mysFinds.keys();
		while (iterator.hasNext()) {
			JSONObject item = mysFinds.getJSONObject(iterator.next());
			if(productId.equals(item.getString("itemid"))) {
				result = item;
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Same scan as findMyFindsListItem but returns the entry's key, e.g. "a" for the example
	 * there.
	 */
	public String findMyFindsListItemKey(JSONObject mysFinds, String productId) throws JSONException {
		String result = null;
		Iterator<String> iterator = mysFinds.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			JSONObject item = mysFinds.getJSONObject(key);
			if(productId.equals(item.getString("itemid"))) {
				result = key;
				break;
			}
		}
		
		return result;
	}
	
	public JSONObject addToList(ListType listType, ProductType productType, String productId) throws Exception {
		return listOperation(Settings.INSTANCE.getApiServerUrl(MYFIND_ADD_API_URL_PATH), listType, productType, productId);
	}
	
	
	public JSONObject removeFromList(ListType listType, ProductType productType, String productId) throws Exception {
		return listOperation(Settings.INSTANCE.getApiServerUrl(MYFIND_REMOVE_API_URL_PATH), listType, productType, productId);
	}
	
	public JSONObject search(Filter filter) throws Exception {
		String filterApi = filter.getQuery();
		Analitics.getInstance().trackEvent("search", filterApi,"");
		// The filter's query is appended as is after '?', so it must already be a query string;
		// the same text is passed to the analytics search event.
		String urlQuery = Settings.INSTANCE.getApiServerUrl(SEARCH_URL_PATH) + "?" + filterApi;
		return readData(urlQuery);
	}
	
	public JSONObject searchProduct(Collection<String> productsId) throws Exception {
		StringBuilder query = new StringBuilder();
		
		query.append("itemid=");
		
		// Ids are joined with commas, e.g. ["12","34"] gives itemid=12,34; an empty collection
		// leaves just itemid=.
		Iterator<String> iterator = productsId.iterator();
		while (iterator.hasNext()) {
			String ddkey = iterator.next();
			query.append(ddkey);
			if(iterator.hasNext()) {
				query.append(",");
			}
		}
		
		String urlQuery = Settings.INSTANCE.getApiServerUrl(SEARCH_PRODUCT_URL_PATH) + "?" + query.toString();
		return readData(urlQuery);
	}
	
	public JSONObject searchSimilarProducts(String query, long ddkey, int pageSize) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("query", query);
        params.put("ddkey", ddkey);
        params.put("apirelatedchildren", "offerslist");
        params.put("pagesize", pageSize);
        
		String urlQuery = bindUrlParams(Settings.INSTANCE.getApiServerUrl(VISUAL_SEARCH_URL_PATH), params);
		return readData(urlQuery);
	}

	public JSONObject login(String userName, String password, String flsid) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", userName);
        params.put("password", password);
        params.put("flsid", flsid);
        params.put("apiversion", TheFindService.API_VERSION);
        
		// Login switches the server URL to https before the parameters are bound.
		String urlQuery = bindUrlParams(getSecureApiServerUrl(Settings.INSTANCE.getApiServerUrl(LOGIN_API_URL_PATH)), params);
		return readData(urlQuery);
	}
	
	public void logout(String flsid) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("flsid", flsid);
        params.put("apiversion", TheFindService.API_VERSION);
        
		String urlQuery = bindUrlParams(Settings.INSTANCE.getApiServerUrl(LOGOUT_API_URL_PATH), params);
		// The logout reply is read but discarded; failures still surface as exceptions from
		// readData.
		readData(urlQuery);
	}
	
	public JSONObject register(String flsid) throws Exception {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("flsid", flsid);
        params.put("next", "%%23success&facebook=0&showlogin=0");

        final String urlQuery = bindUrlParams(Settings.INSTANCE.getApiServerUrl(REGISTER_API_URL_PATH), params);
        return readData(urlQuery);
	}
	
	
	/**
	 * Adds a query only when ConnectionUtils produces a non-empty one, so an empty map yields the
	 * bare URL rather than a trailing '?'.
	 */
	private String bindUrlParams(String url, Map<String, Object> params) {
		String query = ConnectionUtils.buildQueryFromMap(params);
		return query.length() == 0 ? url : url + "?" + query;
	}
	
	/**
	 * Needs both flsid and fluid; if either is null no request is made and null is returned.
	 * Otherwise the account info reply goes through AccountInfoParser.
	 */
	public String getUserNickName(String flsid, String fluid, String countryCookie) throws Exception {
		if (flsid != null && fluid != null) {
			Map<String, Object> params = new HashMap<String, Object>();
	        params.put("apiversion", TheFindService.API_VERSION);
	        params.put("flsid", flsid);
	        params.put("fluid", fluid);
			String urlQuery = bindUrlParams(Settings.INSTANCE.getApiServerUrl(TheFindService.ACCOUNT_INFO_PATH), params);
			JSONObject data = readData(urlQuery);
			

			AccountInfoParser parser = new AccountInfoParser();

			return parser.parseData(data);
		}
		return null;
	}
	
	
	/**
	 * Returns null without a request only when both ids are null; if just one is null the request
	 * is still built, with that id put in the map as null. The reply becomes a LoginInfo through
	 * UserInfoParser.
	 */
	public LoginInfo getUserInfo(String flsid, String fluid, String countryCookie) throws Exception {
		if (flsid == null && fluid == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("apiversion", TheFindService.API_VERSION);
        params.put("flsid", flsid);
        params.put("fluid", fluid);
		String urlQuery = bindUrlParams(Settings.INSTANCE.getApiServerUrl(TheFindService.ACCOUNT_INFO_PATH), params);
		JSONObject data = readData(urlQuery);

		UserInfoParser parser = new UserInfoParser();

		return parser.parseData(data);
	}
	
	private String getSecureApiServerUrl(String serverUrl){
		String result = serverUrl;
		if(result.startsWith("http://")){
			result = result.replace("http://", "https://");
		}
		return result;
	}
	
	/**
	 * Returns false without a request when key or value is null; otherwise sends one
	 * set[key]=value parameter to the https settings URL and returns true once readData returns,
	 * ignoring the reply. E.g. key k, value v gives .../settings.js?set[k]=v.
	 */
	public boolean storeSettings(String key, String value) throws Exception {
		
		if(key!=null && value!=null){
			String urlQuery = getSecureApiServerUrl(Settings.INSTANCE.getApiServerUrl(SETTINGS_API_URL_PATH));
			urlQuery = urlQuery + String.format("?set[%s]=%s", key,value);
			readData(urlQuery);
			return true;	
		}
		
		return false;	
	
	}

	/**
	 * Sends the token, the current session id and the verify step to the https login endpoint,
	 * then turns the reply into a FacebookInfo via FacebookInfoParser.
	 */
	public FacebookInfo fbLogin(String token) throws Exception {
		Map params = new HashMap();
		params.put("step", "verify");
		params.put("authmethod", "facebook");
		String sessionId = Settings.INSTANCE.getSessionId(); 
		params.put("flsid", sessionId);
		params.put("token", token);
		Uri uri = createUri(getSecureApiServerUrl(Settings.INSTANCE.getApiServerUrl(LOGIN_API_URL_PATH)), params);
		JSONObject data = readData(uri.toString());
		FacebookInfoParser parser = new FacebookInfoParser();
		return parser.parseData(data);
	}
	
}
