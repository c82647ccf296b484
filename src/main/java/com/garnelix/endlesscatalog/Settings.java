/*
 * Keeps the app's session, user and display preferences in one process-wide singleton and mirrors
 * them to a private SharedPreferences file named "settings". loadSettings copies the stored keys
 * into fields once a Context is available. Getters and setters then touch only those fields, and
 * saveSettings writes them back, commits and tells the BackupManager that data changed; load and
 * save share one lock. rootSortType, userName, offline and smallScreen are never written, so they
 * last only while the process lives. On a load that finds no stored device id, a random id is
 * created, saved and sent to the server on a background task.
 */
package com.garnelix.endlesscatalog;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.garnelix.endlesscatalog.model.Category;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.SortType;
import com.garnelix.endlesscatalog.service.TheFindService;
import com.garnelix.endlesscatalog.tasks.PutCoverImagesTask;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.utils.CacheHelper;
import com.garnelix.endlesscatalog.utils.RecentsArrayList;
import com.garnelix.endlesscatalog.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Settings {
	private static final String TAG = Settings.class.getSimpleName();

	private static boolean isAtleastEclair = false;
	private static boolean isAtleastFroyo = false;
	private static final String IS_HELP_SHOWN = "IS_HELP_SHOWN";

	static {
		// Runs once when the class loads; if the version check throws VerifyError, both flags fall
		// back to false. Eclair is any SDK level above DONUT, and Froyo is FROYO or later.
		try {
			isAtleastEclair = getSdkVersion() > Build.VERSION_CODES.DONUT;
			isAtleastFroyo = getSdkVersion() >= Build.VERSION_CODES.FROYO;
		} catch (VerifyError e) {
			isAtleastEclair = false;
			isAtleastFroyo = false;
		}
	}

	/**
	 * Held only in memory and starts as SortType.CATEGORY, so each new process begins with that
	 * sort.
	 */
	public SortType getRootSortType() {
		return rootSortType;
	}

	public void setRootSortType(SortType rootSortType) {
		this.rootSortType = rootSortType;
	}

	/**
	 * Fallback used when loadSettings finds no stored XML_DATA_URL and when clearSettings resets
	 * the field.
	 */
	public String getDefaultXmlDataUrl() {
		return Constants.PRODUCTION_XML_DATA_URL;
	}

	public String getDefaultApiServerUrl() {
		return Constants.DEFAULT_API_SERVER_URL;
	}


	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isAtleastEclair() {
		return isAtleastEclair;
	}

	public static boolean isAtleastFroyo() {
		return isAtleastFroyo;
	}

	private static final String SESSION_ID = "SESSION_ID";
	private static final String USER_EMAIL = "USER_EMAIL";
	private static final String COOKIES = "COOKIES";
	private static final String UID = "UID";
	private static final String SELECTED_CATEGORIES = "SELECTED_CATEGORIES";
	private static final String RECENT_SEARCHES = "recent_searches";
	private static final String IS_CONFIGURED = "IS_CONFIGURED";
	private static final String IS_FIRST_LAUNCH_PERFORMED = "IS_FIRST_LAUNCH_PERFORMED";
	private static final String IS_FB = "IS_FB";

	private static final String NEED_UP_ARROW = "NEED_UP_ARROW";

	public static final String PREFS_SETTINGS = "settings";
	private static final String IS_LOGGED_IN = "IS_LOGGED_IN";
	private static final String LOCATION_ZIP = "LOCATION_ZIP";
	private static final String LAST_ROOT_PAGE_POSITION = "LAST_ROOT_PAGE_POSITION";
	private static final String XML_DATA_URL = "XML_DATA_URL";
	private static final String API_SERVER_URL = "API_SERVER_URL";

	private String sessionId;
	private String email;
	private String cookies;
	private String locationZip;
	private String apiServerUrl;

	/**
	 * "0" is the default user id; loadSettings and clearSettings use the same value when none is
	 * stored.
	 */
	private String uid = "0";

	private SharedPreferences settings;
	private BackupManager backupManager;
	private Boolean isFB;
	private Collection<Category> selectedCategories = new ArrayList<Category>();
	private RecentsArrayList<String> recentSearches = new RecentsArrayList<String>();
	private boolean isLoggedIn = false;
	private boolean offline = false;
	private boolean configured = false;
	private boolean first_launch_performed = false;
	private String xmlDataUrl;
	private boolean helpShownOnce = false;
	private boolean smallScreen = false;
	/**
	 * Slot i is stored under COVER_IMAGES[i]. The load and save loops run over this array's length
	 * and use that index on the key array, so COVER_IMAGES needs at least COVER_PAGE_IMAGES_COUNT
	 * entries.
	 */
	private String[] coverImages = new String[Constants.COVER_PAGE_IMAGES_COUNT];
	private static final String[] COVER_IMAGES = { "COVER_1", "COVER_2", "COVER_3" };
	/**
	 * Lock shared by loadSettings and saveSettings, so a save cannot interleave with the first
	 * load.
	 */
	private Object syncObj = new Object();
	private String userName;
	private boolean needUpArrow = true;
	private static final String DEVICE_ID = "DEVICE_ID";
	private String deviceID;
	private static final String VERSION_CODE = "VERSION_CODE";
	private int versionCode = 0;
	private int lastRootPagePosition;
	private SortType rootSortType = SortType.CATEGORY;

	/**
	 * Single shared instance; the constructor is private, so all callers read and write the same
	 * fields.
	 */
	public static Settings INSTANCE = new Settings();

	private CatalogBackupAgentHelper catalogBackupAgentHelper = new CatalogBackupAgentHelper();

	public boolean isConfigured() {
		return configured;
	}

	public boolean isFirstLaunchPerformed() {
		return first_launch_performed;
	}

	public boolean isHelpShownOnce() {
		return helpShownOnce;
	}

	public void setHelpShownOnce(boolean helpShownOnce) {
		this.helpShownOnce = helpShownOnce;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public void setFirstLaunchPerformed(boolean first_launch_performed) {
		this.first_launch_performed = first_launch_performed;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	public String getCookies() {
		return cookies;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	private Settings() {
	}

	public String getLocationZip() {
		return locationZip;
	}

	public String getEmail() {
		return email;
	}

	public Boolean isFB() {
		return isFB;
	}

	public void setFB(Boolean isFB) {
		this.isFB = isFB;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLocationZip(String locationZip) {
		this.locationZip = locationZip;
	}

	public boolean isLoggedIn() {
		return this.isLoggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

	public void setOffline(boolean off) {
		this.offline = off;
	}

	public boolean isOffline() {
		return this.offline;
	}

	public RecentsArrayList<String> getRecentSearches() {
		return recentSearches;
	}

	public Collection<Category> getSelectedCategories() {
		return selectedCategories;
	}

	public String getXmlDataUrl() {
		return xmlDataUrl;
	}

	public void setXmlDataUrl(String dataUrl) {
		xmlDataUrl = dataUrl;
	}

	public String getApiServerUrl() {
		return apiServerUrl;
	}

	public void setApiServerUrl(String apiServerUrl) {
		this.apiServerUrl = apiServerUrl;
	}

	public int getLastRootPagePosition() {
		return lastRootPagePosition;
	}

	public void setLastRootPagePosition(int rootPagePosition) {
		this.lastRootPagePosition = rootPagePosition;
	}

	/**
	 * Resets each persisted field to the default loadSettings uses for a missing key. It restores
	 * every category, empties covers and recent searches, and saves at once. The device id is
	 * cleared too, so a later loadSettings in a fresh process creates and registers a new id.
	 */
	private void clearSettings() {
		this.sessionId = null;
		this.setUid("0");
		this.setCookies(null);
		this.locationZip = null;
		this.email = null;
		this.isFB = false;
		this.configured = false;
		this.first_launch_performed = false;
		this.helpShownOnce = false;
		this.isLoggedIn = false;
		this.needUpArrow = true;
		this.lastRootPagePosition = 0;
		this.xmlDataUrl = getDefaultXmlDataUrl();
		this.apiServerUrl = getDefaultApiServerUrl();
		selectedCategories.clear();
		selectedCategories.addAll(Category.ALL_CATEGORIES);
		for (int i = 0; i < coverImages.length; i++) {
			coverImages[i] = null;
		}
		recentSearches.clear();
		recentSearches.addAll(StringUtils.splitString(""));
		this.deviceID = null;
		this.versionCode = 0;
		saveSettings();
	}

	/**
	 * Does its work only on the first call with a non-null Context, since it sets settings, which
	 * blocks every later call. A save before this point is a no-op because settings is still null.
	 */
	public void loadSettings(final Context context) {
		synchronized (syncObj) {
			if (settings == null && context != null) {
				settings = context.getSharedPreferences(Settings.PREFS_SETTINGS, Context.MODE_PRIVATE);
				backupManager = new BackupManager(context);

				this.sessionId = settings.getString(SESSION_ID, null);
				this.setUid(settings.getString(UID, "0"));
				this.setCookies(settings.getString(COOKIES, null));
				this.locationZip = settings.getString(LOCATION_ZIP, null);
				this.email = settings.getString(USER_EMAIL, null);
				this.isFB = settings.getBoolean(IS_FB, false);
				this.configured = settings.getBoolean(IS_CONFIGURED, false);
				this.first_launch_performed = settings.getBoolean(IS_FIRST_LAUNCH_PERFORMED, false);
				helpShownOnce = settings.getBoolean(IS_HELP_SHOWN, false);
				isLoggedIn = settings.getBoolean(IS_LOGGED_IN, false);
				this.needUpArrow = settings.getBoolean(NEED_UP_ARROW, true);
				this.lastRootPagePosition = settings.getInt(LAST_ROOT_PAGE_POSITION, 0);
				xmlDataUrl = settings.getString(XML_DATA_URL, getDefaultXmlDataUrl());
				apiServerUrl = settings.getString(API_SERVER_URL, getDefaultApiServerUrl());
				String storedCategories = settings.getString(SELECTED_CATEGORIES, null);
				List<String> selectedTags = StringUtils.splitString(storedCategories);
				// A null split result selects all categories. Otherwise each tag is looked up, and
				// tags for which Category.getCategory returns null are dropped. For example, a
				// stored "a,b" where only "a" resolves yields just one category.
				if (selectedTags == null) {
					selectedCategories.addAll(Category.ALL_CATEGORIES);
				} else {
					for (String tag : selectedTags) {
						Category category = Category.getCategory(tag);
						if (category != null) {
							selectedCategories.add(category);
						}
					}
				}

				// Reads each cover slot under its indexed key; a missing key leaves the slot null.
				for (int i = 0; i < coverImages.length; i++) {
					coverImages[i] = settings.getString(COVER_IMAGES[i], null);
				}
				recentSearches.clear();
				recentSearches.addAll(StringUtils.splitString(settings.getString(RECENT_SEARCHES, "")));
				deviceID = settings.getString(DEVICE_ID, null);
				versionCode = settings.getInt(VERSION_CODE, 0);
				// First run: create a device id and register it with the server
				if (deviceID == null) {
					deviceID = generateDeviceId();
					// The new id is saved before the server request starts, so it persists even if
					// that request fails.
					saveSettings();
					String key = "catalog.android.device-id";
					// Sends the pair ("catalog.android.device-id", id) off the calling thread
					// through the task's doInBackground.
					SaveSettingsOnServerTask saveSettingsOnServerTask = new SaveSettingsOnServerTask(key, deviceID);
					saveSettingsOnServerTask.execute();
				}

			}
		}
	}

	/**
	 * Does nothing until loadSettings has set settings. The cover names are refreshed first from
	 * PutCoverImagesTask's current list, up to COVER_PAGE_IMAGES_COUNT entries. If the list holds
	 * 2 images and the count is 3, slots 0 and 1 are replaced and slot 2 keeps its old name.
	 */
	public void saveSettings() {
		synchronized (syncObj) {
			if (settings != null) {
				ArrayList<ImageData> imageList = PutCoverImagesTask.getCoversImageList();
				if(imageList != null){
					for(int i = 0; i < Constants.COVER_PAGE_IMAGES_COUNT && i < imageList.size(); i++){
						coverImages[i] = CacheHelper.getImageFileName(imageList.get(i));
					}
				}
				
				SharedPreferences.Editor edit = settings.edit();
				edit.putString(SESSION_ID, sessionId);
				edit.putString(UID, uid);
				edit.putString(COOKIES, cookies);
				edit.putString(LOCATION_ZIP, locationZip);
				edit.putString(USER_EMAIL, email);
				edit.putString(XML_DATA_URL, xmlDataUrl);
				edit.putString(API_SERVER_URL, apiServerUrl);
				edit.putBoolean(IS_FB, isFB);
				edit.putBoolean(IS_CONFIGURED, configured);
				edit.putBoolean(IS_FIRST_LAUNCH_PERFORMED, first_launch_performed);
				edit.putBoolean(IS_HELP_SHOWN, helpShownOnce);
				edit.putBoolean(IS_LOGGED_IN, isLoggedIn);
				edit.putBoolean(NEED_UP_ARROW, needUpArrow);
				edit.putInt(LAST_ROOT_PAGE_POSITION, lastRootPagePosition);

				// Joins the category tags with commas and no trailing separator: tags x, y and z
				// give "x,y,z", and an empty selection gives "". loadSettings splits this string
				// back into tags.
				StringBuilder builder = new StringBuilder();
				Iterator<Category> i = selectedCategories.iterator();
				while (i.hasNext()) {
					Category category = i.next();
					builder.append(category.getTag());
					if (i.hasNext()) {
						builder.append(",");
					}
				}
				edit.putString(SELECTED_CATEGORIES, builder.toString());
				edit.putString(RECENT_SEARCHES, StringUtils.collectionToString(recentSearches));

				for (int coverIndex = 0; coverIndex < coverImages.length; coverIndex++) {
					edit.putString(COVER_IMAGES[coverIndex], coverImages[coverIndex]);
				}

				edit.putString(DEVICE_ID, deviceID);
				edit.putInt(VERSION_CODE, versionCode);

				// commit writes synchronously before returning. dataChanged then asks Android's
				// backup service to schedule a backup of the new values.
				edit.commit();
				backupManager.dataChanged();
			}
		}
	}

	/**
	 * An index outside 0..length-1 returns null, the same as an empty slot, instead of throwing.
	 */
	public String getCoverImage(int i) {
		String image = null;
		if (i >= 0 && i < coverImages.length) {
			image = coverImages[i];
		}
		return image;
	}

	/**
	 * Adds the path directly after the base with no separator, so the caller must include any
	 * leading slash the base lacks, e.g. base ".../api" plus "/items".
	 */
	public String getApiServerUrl(String path) {
		return getApiServerUrl() + path;
	}

	/**
	 * Inner class that stores one key/value pair on the server through TheFindService. Any
	 * exception from the call is caught and dropped, and the task always returns null.
	 */
	public class SaveSettingsOnServerTask extends UserTask<Void, Void, Void> {
		private String key;
		private String value;

		public SaveSettingsOnServerTask(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				TheFindService.INSTANCE.storeSettings(key, value);
			} catch (Exception e) {
			}
			return null;
		}

	}

	public String getDeviceId() {
		return deviceID;
	}

	/**
	 * A random UUID in its 36-character string form, so ids from different installs are unlikely
	 * to collide.
	 */
	private static String generateDeviceId() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Defaults to true, both when the key is missing at load and after clearSettings.
	 */
	public boolean isNeedUpArrow() {
		return needUpArrow;
	}

	public void setNeedUpArrow(boolean needUpArrow) {
		this.needUpArrow = needUpArrow;
	}

	/**
	 * Saved under VERSION_CODE on the next saveSettings; loadSettings and clearSettings both
	 * default it to 0.
	 */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public boolean isSmallScreen() {
		return smallScreen;
	}

	/**
	 * Only ever sets the flag to true. It is not persisted, so each process starts false until
	 * this is called.
	 */
	public void setSmallScreen() {
		this.smallScreen = true;
	}

}
