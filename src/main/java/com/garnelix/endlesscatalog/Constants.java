package com.garnelix.endlesscatalog;

public class Constants {
	public static final String DEFAULT_API_SERVER_URL = "http://api.catalog-service.example";

	/**
	 * The prefix which indicates that image is loaded from the web
	 */
	public static final String HTTP_IMAGE_PREFIX = "http://";

	/**
	 * Ends with '/', so relative names can be appended directly.
	 */
	public static final String PRODUCTION_XML_DATA_URL = "http://cdn.catalog-service.example/catalogdata/1/";
	/**
	 * DEBUG
	 */
	public static final boolean DBG = false;

	/**
	 * The prefix which indicates that image should be loaded from resources
	 */
	public static final String TEMP_IMAGE_PREFIX = "res://";

	/**
	 * The selection property
	 */
	public static final int SELECTION_PROPERTY = 100;

	/**
	 * Catalog Background Alpha Value
	 */
	public static final int CATALOG_ALPHA = 204;

	/**
	 * The list separator character (used for storing and recovery)
	 */
	public static final String COLLECTION_ITEM_SEPARATOR = ",";

	/**
	 * Image Browse Url
	 */
	public static final String IMAGE_BROWSE_URL = "http://images.catalog-service.example/browseimages/";


	/**
	 * The url used to login user into the service
	 */
	public static final String LOGIN_URL_PATH = "/user/login?step=auth&authmethod=facebook&fbargs[sdk]=ios&fbargs[type]=user_agent";

	/**
	 * SITE URL
	 */
	public static final String THE_FIND_URL = "http://www.catalog-service.example";

	/**
	 * Not final, so it can be assigned at runtime before use; the same applies to FACEBOOK_ID.
	 */
	public static String MAGIC_KEY = "YOUR_MAGIC_KEY";

	/**
	 * FACEBOOK APP ID
	 */
	public static String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";


	public final static String SERVER_SETTINGS_KEY = "catalog.android.device-id";

	public static final String DB_SOURCE_DB = "db";
	public static final String DB_SOURCE_XML = "xml";

	public static class Screen {
		public static class Resolution {
			/**
			 * Not final, so these values can be reassigned at runtime.
			 */
			public static int WIDTH = 600;
			public static int HEIGHT = 1024;
		}
	}

	public static class FB {
		public static final String FLSID = "flsid";
		public static final String FLUID = "fl-uid";
		/**
		 * Same host as TheFind.THEFIND_AUTHORITY; change both together.
		 */
		public static final String THEFIND_AUTHORITY = "api.catalog-service.example";
		// fbconnect:cancel
		public static final String CONNECT_CANCEL = "fbconnect:cancel";
	}

	public static class TheFind {
		public static final String FLSID = "flsid";
		public static final String SUCCESS = "success";
		public static final String THEFIND_AUTHORITY = "api.catalog-service.example";
	}

	public static final int SELECT_VIEW_BY_ID_CMD_DELAY = 100;

	public static final int COVER_PAGE_IMAGES_COUNT = 3;


}
