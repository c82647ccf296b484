/*
 * Manages the app's SQLite database file, which is either copied from a bundled asset or built by
 * parsing XML from external storage, as chosen by the db_source resource. checkDB copies the asset
 * if no file exists, then opens it with a throwaway helper whose onUpgrade flags a version
 * mismatch. On a mismatch the current file is renamed to the .old name and a fresh copy is made,
 * and copyMyCatalog then carries the user's saved items across by matching keys. replaceDB follows
 * the same backup-then-migrate order with a caller-supplied file, and other methods copy the
 * database file out to external storage.
 */
package com.garnelix.endlesscatalog.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.galtalix.imageurl.ImageUrl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.data.parser.XmlParser;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.MyItemType;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.RootNode;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends ConfiguredDatabaseHelper {

	private final Context ctx;
	/**
	 * Name of the asset that createFromDB copies into the databases folder as DB_NAME.
	 */
	public static final String ASSETS_DB_NAME = "thefind.mp3";
	public static final String DB_NAME = "thefind.db";
	/**
	 * Name backupCurrentDB renames the current file to; copyMyCatalog reads saved items from it
	 * and then deletes it.
	 */
	public static final String DB_NAME_OLD = "thefind.db.old";
	private static final String LOG_TAG = DatabaseHelper.class.getSimpleName();
	/**
	 * Value of R.string.db_source: "db" selects copying the asset in checkDB, "xml" selects
	 * building the tables in onCreate.
	 */
	private String dbSource;
	/**
	 * Expected schema version; checkDB compares the opened file's SQLite version against it.
	 */
	private int dbVersion;
	private File dbDir;
	
	public static final String dbgUpd="dbg_upd";
	
       
	public DatabaseHelper(Context context) {
		super(context, DB_NAME);
		this.ctx = context;
		dbSource = ctx.getResources().getString(R.string.db_source);
		dbVersion = ctx.getResources().getInteger(R.integer.db_version);
		
        // The folder the open helpers use, /data/data/<package>/databases/ on a device.
        dbDir = ctx.getDatabasePath(DB_NAME).getParentFile();
	}

	public final boolean isDbSource(){
		return "db".equals(dbSource);
	}
	
    private RootNode rootNode;

    /**
     * Lock for the double-checked creation of rootNode in getRootNode.
     */
    private Object rootNodeLock = new Object();

	public final boolean checkDB(){
		if(isDbSource()){
			createFromDB();
			// One-element array so the anonymous helper's callback can set the flag, since
			// captured locals must be effectively final.
			final Boolean[] needUpgrade = {false};
			ConfiguredDatabaseHelper dbHelper = new ConfiguredDatabaseHelper(ctx, DatabaseHelper.DB_NAME) {

				@Override
				public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
					int v = db.getVersion();
					// A mismatch with the resource version marks the file as stale so it is
					// replaced once the helper closes; files older than 24 also get the column
					// added in place.
					if (v != dbVersion){
						needUpgrade[0] = true;
						if (oldVersion < 24){
							upgradeTo24(db);
						}
					}
				}

		        private void upgradeTo24(SQLiteDatabase database) {
	                // Adds is_visual to the Product table with a false default, so older files
	                // match the current model.
	                String sqlColumnIsVisual = String.format("ALTER TABLE %s ADD COLUMN %s BOOLEAN NOT NULL DEFAULT 'false'", Product.class.getSimpleName(), "is_visual");
	                database.execSQL(sqlColumnIsVisual);
		        }};
			// Opening the database is what triggers onUpgrade; closing it before backupCurrentDB
			// releases the file before it is renamed.
			dbHelper.getReadableDatabase();
			dbHelper.close();
			if (needUpgrade[0]){
				Log.d(LOG_TAG, "Upgrade database");
				// Renaming to .old first makes createFromDB find no file and copy a fresh asset,
				// and copyMyCatalog inside it then finds the .old file to migrate from.
				backupCurrentDB();
				createFromDB();
			}
		}
		return true;
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// In "db" mode nothing is created here, because the tables arrive with the copied asset.
		if ("xml".equals(dbSource)){
			super.onCreate(database, connectionSource);
			createFromXML(database, connectionSource);
		}
	}		
	
	// Copies the bundled asset database into place if none exists yet
	private synchronized void createFromDB(){
		long t1 = System.currentTimeMillis();
		try {
			File f = new File(dbDir, DB_NAME);
			// An existing file is left untouched, so after the first run this only copies when
			// backupCurrentDB has moved the file away.
			if(!f.exists()) {
				dbDir.mkdirs();
				f.createNewFile();

				OutputStream os = new FileOutputStream(f);
				InputStream is = ctx.getAssets().open(ASSETS_DB_NAME);

				try {
					// Copies in 256 KB chunks until read returns -1 at end of stream.
					byte[] buf = new byte[256*1024];
					int count = 0;
					while ((count = is.read(buf))>0){
						os.write(buf, 0, count);
					}
					os.flush();
					
				} finally {
					try {
						os.close();					
						is.close();
						
						// Runs only after both streams close; any exception here is swallowed, and
						// since the .old file is deleted only at the end of copyMyCatalog, a
						// failed migration leaves it in place.
						copyMyCatalog();
					}
					catch (Exception e) {
					}
				}
				long t2 = System.currentTimeMillis();
				Log.w("INIT DB", t2-t1+"ms");
			}
		} catch (Exception e) {
		}
	}

    private void createFromXML(SQLiteDatabase database, ConnectionSource connectionSource){
		try {
		File path = Environment.getExternalStorageDirectory();
		File xmlDir = new File(path, "data-xml");
			// The parser receives this helper to write through; parse failures are swallowed,
			// leaving whatever tables onCreate made.
			XmlParser parser = new XmlParser(xmlDir, this);
			parser.parseAll();

		} catch (Exception e){
			
		}
    }

	/**
	 * Left empty, so this helper never migrates; checkDB detects version changes with its own
	 * helper instead.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	// Moves the user's saved items from the old database into the current one
	private void copyMyCatalog()throws SQLException{
		File oldDb = new File(dbDir, DB_NAME_OLD);
		File newDb = new File(dbDir, DB_NAME);
		
		// Nothing to migrate on a first install, where no .old file exists.
		if (!oldDb.exists() || !newDb.exists())
			return;
		
		ConfiguredDatabaseHelper newDbHelper = new ConfiguredDatabaseHelper(ctx, newDb.getName()) {
			@Override
			public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
			}
		};
		ConfiguredDatabaseHelper oldDbHelper = new ConfiguredDatabaseHelper(ctx, oldDb.getName()) {
			@Override
			public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
			}
		};
		
		Dao<MySavedItem, Integer> oldMySavedDao = oldDbHelper.getDao(MySavedItem.class);
		Dao<MySavedItem, Integer> newMySavedDao = newDbHelper.getDao(MySavedItem.class);

		Dao<ImageData, Integer> newImageDataDao = newDbHelper.getDao(ImageData.class);
		Dao<StoreCatalog, Integer> newCatalogDao = newDbHelper.getDao(StoreCatalog.class);
		Dao<OntologyNode, Integer> newOntologyNodeDao = newDbHelper.getDao(OntologyNode.class);

		Dao<StoreCatalog, Integer> oldCatalogDao = oldDbHelper.getDao(StoreCatalog.class);
		Dao<OntologyNode, Integer> oldOntologyNodeDao = oldDbHelper.getDao(OntologyNode.class);
		Dao<Product, Integer> oldProductDao = oldDbHelper.getDao(Product.class);
		Dao<Product, Integer> newProductDao = newDbHelper.getDao(Product.class);

		// Each saved item is re-inserted into the new database; items whose target can't be
		// matched are skipped by continue and are lost when the old file is deleted.
		for(MySavedItem item: oldMySavedDao.queryForAll()) {
			MyItemType type = item.getItemType();
			switch (type) {
			case CATEGORY: {
				// A non-numeric ID leaves oldId at 0, which skips the lookup and falls to the
				// break, so the item is saved with its ID unchanged.
				Integer oldId = 0;
				try {
					oldId  = Integer.valueOf(item.getItemId());
				}
				catch (Exception e) {
				}

				if (oldId > 0) {
					OntologyNode oldNode = oldOntologyNodeDao.queryForId(oldId);
					if (oldNode != null) {
						List<OntologyNode> nodes = newOntologyNodeDao.queryForEq("node_key", oldNode.getNodeKey());
						
						// Remapped only when exactly one new node has the same node_key; zero or
						// several matches reach the continue below. The break exits the switch to
						// save the item.
						if (nodes.size() == 1) {
							item.setItemId(String.valueOf(nodes.get(0).getId()));
							break;
						}
					} 
					continue;
				}
			} break;
			case PRODUCT: {
				long productKey = 0;
				try {
					productKey  = Long.valueOf(item.getItemId());
				}
				catch (Exception e) {
				}

				// The item ID is kept as the product key; each matching product row is copied from
				// the old database so the key resolves in the new one.
				if (productKey > 0){

					List<Product> products = oldProductDao.queryForEq("ddkey", productKey);
					
					for (Product product: products){
						product.setDao(newProductDao);
						product.create();
					}
				}
				} break;
			case CATALOG: {
				// The catalog is matched by catalog_key plus issue_name, and again only a single
				// match is accepted.
				StoreCatalog oldCat = oldCatalogDao.queryForId(Integer.valueOf(item.getItemId()));
				if (oldCat != null) {
					Map<String, Object> fields = new HashMap<String, Object>();
					fields.put("catalog_key", oldCat.getCatalogKey());
					fields.put("issue_name", encode(oldCat.getIssueName()));
					
					List<StoreCatalog> cats = newCatalogDao.queryForFieldValuesArgs(fields);
					
					if (cats.size() == 1) {
						item.setItemId(String.valueOf(cats.get(0).getId()));
						break;
					}
				}
				continue;
			}
			}
			
			// The item's image row is inserted into the new database before the item itself.
			ImageData image = item.getImageData();
			if (image != null){
				image.setDao(newImageDataDao);
				image.create();
			}
			
			item.setDao(newMySavedDao);
			item.create();
		}
		
		newDbHelper.close();
		oldDbHelper.close();
		// Deleting the old file means a later call returns early at the existence check.
		oldDb.delete();
	}
	
	private String encode(String issueName){
		return issueName.replaceAll("'", "'");
	}

	/**
	 * Any earlier .old file is deleted first, so only one backup is kept.
	 */
	private synchronized void backupCurrentDB(){
		File f = new File(dbDir, DB_NAME);
		File fOld = new File(dbDir, DB_NAME_OLD);
		if (fOld.exists())
			fOld.delete();
		f.renameTo(fOld);
	}
	
	public void exportDb(){
	    try {
			File path = Environment.getExternalStorageDirectory();
			if (path.canWrite()) {
	            File currentDB = new File(dbDir, DB_NAME);
	            
	            File outdir = new File(path, "data-xml");
	            File backupDB = new File(outdir, DB_NAME);

	            if (currentDB.exists()) {
	                FileUtils.copyFile(currentDB, backupDB);
	            }
	        }
	    } catch (Exception e) {

	    }

	}
	
	public void copyDB(File f1){
		File f = new File(dbDir, DB_NAME);
		copyDB(f, f1);
	}

    private void copyDB(File from, File to) {
        try {
            FileUtils.copyFile(from, to);
        } catch (IOException e) {

        }
    }

	
    /**
     * copyMyCatalog runs in the finally block, so migration is attempted even when the copy
     * throws, and its own exceptions propagate to the caller.
     */
    public void replaceDB(File newDbFile) throws IOException, SQLException{
        FileChannel src = null;
        FileChannel dst = null;
        backupCurrentDB();
        File f = new File(dbDir, DB_NAME);
        try {
            src = new FileInputStream(newDbFile).getChannel();

            dst = new FileOutputStream(f).getChannel();
            dst.transferFrom(src, 0, src.size());

        } finally {
            try {
                if (src != null) src.close();
            } catch (Exception e) {

            }
            try {
                if (dst != null) dst.close();
            } catch (Exception e) {

            }
            copyMyCatalog();
        }
    }
	  
	/**
	 * Only in "xml" mode, copies the built database into data-xml on external storage when that is
	 * writable.
	 */
	private void saveDbToSd(){
	    try {
			if ("xml".equals(dbSource)){
		        File sd = Environment.getExternalStorageDirectory();
				if (sd.canWrite()) {
		            File currentDB = new File(dbDir, DB_NAME);
		            
		            File xmlDir = new File(sd, "data-xml");
		            File backupDB = new File(xmlDir, DB_NAME);
	
		            if (currentDB.exists()) {
	
	                    FileUtils.copyFile(currentDB, backupDB);
		            }
		        }
			}
	    } catch (Exception e) {

	    }
		
	}

    /**
     * Creates the RootNode once under double-checked locking; that first creation also triggers
     * saveDbToSd.
     */
    public RootNode getRootNode() {
        if (rootNode == null){
            synchronized (rootNodeLock) {
                if (rootNode == null){
                    rootNode = new RootNode();
                    saveDbToSd();
                }
            }
        }
        return rootNode;
    }

	/**
	 * An empty URL leaves the image unchanged; a parse error or a null URL is swallowed, so fields
	 * may be set only partly.
	 */
	public static void processImageUrl(ImageData image, String image_url){
		try {
			if (image_url.length() > 0){
				ImageUrl imgUrl = ImageUrl.from(image_url);
		    	image.setFileUrl(imgUrl.fileUrl);
		    	image.setCat(imgUrl.cat);
		    	image.setFileName(imgUrl.fileName);
		    	image.setGrow(imgUrl.grow);
		    	image.setMatting(imgUrl.isMatting);
		    	image.setSiteId(imgUrl.siteId);
		    	image.setHeight(imgUrl.height);
		    	image.setWidth(imgUrl.width);
				
			}
		}
		catch (Exception e) {
		}
	}
}
