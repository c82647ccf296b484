/*
 * Keeps a catalog database in step with XML files served from a configured URL, using marker files
 * in the XML cache dir to carry state between runs. doInBackground either reparses files already
 * downloaded or fetches a manifest and the files it lists, then parses them into a fresh database
 * file. A "doupdatedb" marker flags that file as ready and a broadcast announces it, and replaceDB
 * later swaps it into a helper and wipes the cache. A "forceupdatedb" file drops the
 * If-Modified-Since check and overrides a pending ready database.
 */
package com.garnelix.endlesscatalog.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galtalix.crypto.Decryptor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.data.ConfiguredDatabaseHelper;
import com.garnelix.endlesscatalog.data.DatabaseHelper;
import com.garnelix.endlesscatalog.data.parser.XmlParser;
import com.garnelix.endlesscatalog.model.CatalogDataType;
import com.garnelix.endlesscatalog.model.ManifestItem;
import com.garnelix.endlesscatalog.utils.ConnectionUtils;
import com.garnelix.endlesscatalog.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateServiceXMLTask {
	
	public static final String LOG_TAG = UpdateServiceXMLTask.class.getSimpleName();
	
	public static final String ACTION_UPDATE_DONE = UpdateServiceXMLTask.class.getSimpleName() + "__done";
	
	/**
	 * Marker file names inside the XML cache dir: "doreparse" means downloaded files wait to be
	 * parsed, and "doupdatedb" means the built database is ready for replaceDB.
	 */
	public static final String DO_REPARSE_FILE = "doreparse";
	public static final String DO_UPDATE_DB_FILE = "doupdatedb";
	
	/**
	 * One minute in milliseconds. checkPauseMode sleeps this long between checks, so resuming can
	 * lag by up to a minute.
	 */
	private static final int PAUSE_PERIOD = 60000;
	
	public static final String FORCE_UPDATE_DB_FILE = "forceupdatedb";
	
	/**
	 * Non-null only while parse() runs, which lets setPaused reach a parse in progress.
	 */
	private XmlParser parser = null;
	private boolean isPaused = false;
	
	/**
	 * Handles the manifest. Each element with a "file" attribute triggers a download of that file
	 * into the cache dir, decrypted when "encrypted" begins with Y or y.
	 */
	private DefaultHandler manifestXmlHandler = new DefaultHandler() {
		private int fileCount = 0;
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			String fileName = attributes.getValue("file");
			String encrypted = attributes.getValue("encrypted");
			if (fileName != null) {
				try {
					File file = new File(cacheDir, fileName);
					// Canonical paths reject names such as "../other.xml" that would land outside
					// the cache dir; such entries are skipped without being counted.
					if (!isInsideCacheDir(file)) {
						return;
					}
					boolean doDecrypt = false;
					if (null != encrypted) {
						doDecrypt = encrypted.toUpperCase().startsWith("Y");
					}
					// Replace and force are both true, so any old copy is overwritten and no
					// If-Modified-Since header is sent.
					downloadFile(file, true, null, doDecrypt, true);
					fileCount++;
					
					checkPauseMode();
					
				} catch (IOException e) {
					// An IOException aborts the whole manifest parse and reaches doInBackground as
					// a failure. Other exceptions only drop this one file from the count.
					throw new SAXException(e);
				} catch (Exception e) {
				}
				
			}
		}

		@Override
		public void endDocument() throws SAXException {
			try {
				if (fileCount > 0){
					// The marker is written before parsing, so if the process dies mid-parse, the
					// next run's parse() finds it and rebuilds from the downloaded files.
					doReparseFile.createNewFile();
					parse();
				}
			} catch (Exception e) {
				// A failed parse ends the run with no new DB; the next run downloads the files again.
				doReparseFile.delete();
				throw new SAXException(e);
			}
		}
	};
	
	private final Context ctx;
	private File cacheDir;
	private File doReparseFile;
	private File doUpdateDbFile;
	private File dbFile;

	public UpdateServiceXMLTask(Context context) {
		// An Activity is swapped for its application context, so this object holds no Activity
		// reference while it downloads and parses.
		if (context instanceof Activity) {
			ctx = context.getApplicationContext();
		} else {
			ctx = context;
		}
		
		cacheDir = MainApp.imageCache.getXmlCacheDir(context);
		doReparseFile = new File(cacheDir, DO_REPARSE_FILE);
		doUpdateDbFile = new File(cacheDir, DO_UPDATE_DB_FILE);
		dbFile = new File(cacheDir, "thefind.db");
	}
	
	private boolean isInsideCacheDir(File file) throws IOException {
		String base = cacheDir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/xml2/a" from passing as inside
		// "/data/xml".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	public static File getForceUpdateFile(Context context){
		File cache = MainApp.imageCache.getXmlCacheDir(context);
		return new File(cache, FORCE_UPDATE_DB_FILE);
	}
	
	public Boolean doInBackground() {
		File forceUpdate = getForceUpdateFile(ctx);
		boolean force = forceUpdate.exists();
		
		// A ready database that has not been swapped in blocks a new run unless forced. Forcing
		// discards its marker, and the file itself is deleted just below.
		if (doUpdateDbFile.exists()) {
			if (force) {
				doUpdateDbFile.delete();
			} else {
				return false;
			}
		}
		
		try {
			if (dbFile.exists()) {
				dbFile.delete();
			}

			if (!force) {
				// A pending "doreparse" marker is handled first, with no network traffic. Only
				// when there is none does a conditional download happen.
				boolean parserResult = parse();
				
				if (!parserResult) {
					downloadUpdates(false);
				}
			} else {
				downloadUpdates(true);
			}
			
			// Reached even when nothing was built. With no manifest record no database file
			// exists, so updateDB returns false, yet TRUE is still returned.
			updateDB();
			return Boolean.TRUE;
		} catch (Exception ex) {
			return Boolean.FALSE;
		}
	}
	
	public boolean hasNewDB() {
		// Both the marker and the file are needed. parse() deletes the marker before building, so
		// a half-built file never counts as ready.
		return (doUpdateDbFile.exists() && dbFile.exists());
	}
	
	public boolean replaceDB(DatabaseHelper helper) throws IOException, SQLException {
		if (hasNewDB()) {
			Log.d(LOG_TAG, "-- replaceDB: replacing...");
			// The markers are removed only after the helper swap returns, so a failing swap leaves
			// hasNewDB true for another try.
			helper.replaceDB(dbFile);
			doUpdateDbFile.delete();
			dbFile.delete();
			FileUtils.clearDir(cacheDir);
			
			MainApp.imageCache.clearImageCahe();
			Log.d(LOG_TAG, "-- replaceDB: replace done.");
			return true;
		} else {
			Log.d(LOG_TAG, "-- replaceDB: nothing to replace.");
			return false;
		}
	}
	
	public void clearCache() {
		if (doUpdateDbFile.exists()) {
			doUpdateDbFile.delete();
		}
		if (dbFile.exists()) {
			dbFile.delete();
		}
		if (cacheDir.exists()) {
			FileUtils.clearDir(cacheDir);
		}
	}
	
	private boolean parse() throws IOException, ParserConfigurationException, SAXException, SQLException {
		// Without the marker nothing is parsed and false is returned, which makes doInBackground
		// download instead.
		if (doReparseFile.exists()) {
			doUpdateDbFile.delete();
			ConfiguredDatabaseHelper dbHelper = new ConfiguredDatabaseHelper(ctx, dbFile.getAbsolutePath());
			parser = new XmlParser(cacheDir, dbHelper);
			parser.pause(isPaused);
			parser.parseAll();
			doReparseFile.delete();
			parser = null;
			return true;
		}
		
		return false;
	}
	
	private boolean updateDB() {
		if (!dbFile.exists()) {
			return false;
		}
		try {
			doUpdateDbFile.createNewFile();
		} catch (IOException e) {
			
		}
		
		Intent catalogsupdatedIntent = new Intent(ACTION_UPDATE_DONE);
		ctx.sendBroadcast(catalogsupdatedIntent);		
		
		return true;
	}
	
	private void downloadUpdates(boolean force) throws SQLException, IOException, SAXException, ParserConfigurationException  {
		FileUtils.clearDir(cacheDir);
		
		Dao<ManifestItem, ?> dao = MainApp.dbHelper.getDao(ManifestItem.class);
		// The first ManifestItem of MANIFEST type supplies the time sent as If-Modified-Since for
		// the manifest. With no such record, nothing is downloaded.
		PreparedQuery<ManifestItem> preparedQuery = dao.queryBuilder().where().eq("item_type", CatalogDataType.MANIFEST.getValue()).prepare();
		ManifestItem item = dao.queryForFirst(preparedQuery);
		if (item != null) {
			Date last = new Date(item.getLastModified());
			File manifestFile = new File(cacheDir, "manifest.xml");
			downloadFile(manifestFile, true, last, false, force);
			
			if (manifestFile.exists()) {
				File rootFile = new File(cacheDir, "root.xml");
				downloadFile(rootFile, true, null, false, true);
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setValidating(false);
				// keep external entities out of the downloaded manifest where the parser supports it
				try {
					saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				SAXParser saxParser = saxParserFactory.newSAXParser();
				
		        // Parsing drives the downloads through manifestXmlHandler, and its endDocument
		        // builds the database, so this call can run for a long time.
		        saxParser.parse(manifestFile, manifestXmlHandler);
			}
		}
	}
		
	private void downloadFile(File file, boolean replace, Date ifModifiedSince, boolean doDecrypt, boolean force) throws IOException {
		
		if (file.exists() && !replace) {
			throw new IOException(MessageFormat.format("The file {0} already exists!", file.getName()));
		}
		
		HttpEntity entityEntry = null;
		
		// Only the file's last name segment is appended to the configured base URL, for example
		// "manifest.xml".
		String urlToLoad = Settings.INSTANCE.getXmlDataUrl() + file.getName();
		FileOutputStream out = null;
		try {
			HttpGet httpGet = new HttpGet(urlToLoad);
			
			if(!force && ifModifiedSince!=null) {
				String since = DateUtils.formatDate(ifModifiedSince, "EEE, d MMM yyyy HH:mm:ss 'GMT'");
				httpGet.addHeader("If-Modified-Since", since);
			}
			
			HttpResponse response = ConnectionUtils.httpClient.execute(httpGet);
			
			int respCode = response.getStatusLine().getStatusCode();
			
			// Any status other than 200, including 304 Not Modified, returns without writing the
			// local file.
			if(respCode!=HttpStatus.SC_OK || respCode==HttpStatus.SC_NOT_MODIFIED){
				return;
			}
			
			
			
			entityEntry = response.getEntity();
			String lastModified = response.getFirstHeader("Last-Modified").getValue();
			long lastModifiedLong = Date.parse(lastModified);
			
			if (file.exists() && replace) {
				file.delete();
			}
			
			file.createNewFile();
			out = new FileOutputStream(file);
			entityEntry.writeTo(out);
			
			out.flush();
			file.setLastModified(lastModifiedLong);
			
			
		} catch (Throwable e) {
			throw e;
		}
		finally {
			if (out != null) {
				try {
					out.close();
				} catch(Exception ex){
					
				}
			}
			if (entityEntry != null) {
				try {
					entityEntry.consumeContent();
				} catch(Exception ex){
					
				}
			}
			if (doDecrypt) {
				int res = Decryptor.decrypt(file.getAbsolutePath());
				if (res != 0) {
				}
			}
		}
	}
	
	public void test() {
		try {
			downloadUpdates(true);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag is stored for later parses and for checkPauseMode, and is passed at once to a parse
	 * already running.
	 */
	public void setPaused(boolean pauseMode){
		isPaused = pauseMode;
		if (parser != null){
			parser.pause(pauseMode);
		}
	}
	
	protected void checkPauseMode(){
		// Blocks the downloading thread between file downloads while paused. Interrupts are
		// swallowed, so only clearing the flag ends the wait.
		while (isPaused){
			try {
				Thread.sleep(PAUSE_PERIOD);
			} catch (InterruptedException e) {
			}
		}
	}
}
