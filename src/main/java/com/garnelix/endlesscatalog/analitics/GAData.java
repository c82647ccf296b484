/*
 * Fixed strings for the arguments of Analitics page and event tracking: page names, section names,
 * event categories, actions and labels.
 */
package com.garnelix.endlesscatalog.analitics;

public class GAData {
	
        //Defined page names, sections, article ids
	public static final String PAGE_HOME = "virt_home";
        /**
         * Written as key=value, like the query text createPageLocation appends after "?".
         */
        public static final String PAGE_HOME_PARAMS = "art=1";
	public static final String PAGE_CATALOG = "virt_catalog";
	public static final String PAGE_CATALOG_PDF = "virt_catalog_pdf";
	public static final String PAGE_MYCATALOG = "virt_mycatalog";
	public static final String PAGE_BROWSE = "virt_browse";
	public static final String PAGE_RESULTS = "virt_results";
	public static final String PAGE_PRODUCT_DETAIL = "virt_product_detail";
	public static final String PAGE_HELP = "virt_help";
	public static final String PAGE_SETTINGS = "virt_settings";

        /**
         * Section values contain no spaces, so the underscore replacement in createPageLocation
         * leaves them unchanged.
         */
        public static final String SECTION_HOME = "home";
        public static final String SECTION_HELP = "help";
        public static final String SECTION_LOGIN_PROMPT = "login_prompt";
        public static final String SECTION_SEARCH = "search";
        public static final String SECTION_INTERSTITIAL = "interstitial";

	//Defined event category, action, label
	public static final String EVENT_CATEGORY_DEVICE = "device";
	public static final String EVENT_CATEGORY_SOFTWARE = "software";
	public static final String EVENT_CATEGORY_OPEN_APP = "open_app";
	public static final String EVENT_CATEGORY_LOGIN = "login";
	public static final String EVENT_CATEGORY_REGISTER = "register";
	public static final String EVENT_CATEGORY_GUEST = "guest";
	public static final String EVENT_CATEGORY_MENU = "menu";
	public static final String EVENT_CATEGORY_CLICKOUT = "clickout";
	public static final String EVENT_CATEGORY_MYCATALOG = "mycatalog";
	public static final String EVENT_CATEGORY_SEARCH = "search";
	/**
	 * Actions fit the second trackEvent argument.
	 */
	public static final String EVENT_ACTION_MODEL = "model";
	public static final String EVENT_ACTION_SYSTEM_NAME = "system_name";
	public static final String EVENT_ACTION_SYSTEM_VERSION = "system_version";

	public static final String EVENT_ACTION_APPID = "appid";
	public static final String EVENT_ACTION_VERSION = "version";

	public static final String EVENT_ACTION_FACEBOOK = "facebook";
	public static final String EVENT_ACTION_THEFIND = "thefind";
	
	public static final String EVENT_ACTION_ADD = "add";
	public static final String EVENT_ACTION_VIEW = "view";

	/**
	 * Labels fit the third trackEvent argument; EVENT_LABEL_MYCATALOG has the same text as
	 * EVENT_CATEGORY_MYCATALOG but fills a different slot.
	 */
	public static final String EVENT_LABEL_FINISH = "finish";
	public static final String EVENT_LABEL_CHECKED = "checked";
	public static final String EVENT_LABEL_START = "start";
	public static final String EVENT_LABEL_MYCATALOG = "mycatalog";
	public static final String EVENT_LABEL_INTERSTITIAL = "interstitial";
}
