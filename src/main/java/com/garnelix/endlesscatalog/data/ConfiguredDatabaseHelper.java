/*
 * An ORMLite open helper whose schema is a fixed map from entity class to table config, filled in
 * the constructor from DBConfiguration. onCreate creates one table per mapped class, and onUpgrade
 * drops them all and recreates them, so an upgrade discards stored rows. getDao builds DAOs from
 * the same configs and caches one per class, and newObject and save work through those DAOs. The
 * schema version comes from the db_version integer resource, so raising it runs onUpgrade on the
 * next open.
 */
package com.garnelix.endlesscatalog.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.IEntity;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.ManifestItem;
import com.garnelix.endlesscatalog.model.MyCatalogFilterItem;
import com.garnelix.endlesscatalog.model.MyRecentsItem;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.OntologyNodeImage;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.RootItemImage;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogImage;
import com.garnelix.endlesscatalog.model.StoreCatalogPage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageImage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Extends com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper.
 * 
 * Added Map for loaded tableConfigs.
 * 
 * Added Map to bind classes with working Daos.
 * 
 * Added method save which allow to save IEntity objects with only one line.
 * 
 * Implements onCreate and onUpgrade from SQLiteOpenHelper. The method creates all tables listed into the loaded Map tableConfigs.
 * 
 *
 */
public class ConfiguredDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String LOG_TAG = ConfiguredDatabaseHelper.class.getSimpleName();

    /**
     * Its key set decides which tables are created, dropped and served by getDao and newObject.
     */
    public final Map<Class<?>, DatabaseTableConfig<?>> tableConfigs = new HashMap<Class<?>, DatabaseTableConfig<?>>();
    /**
     * Holds one DAO per class, created on the first getDao call for that class.
     */
    private Map<Class<?>, Dao<?, ?>> daoCache = new HashMap<Class<?>, Dao<?, ?>>();
    private DBConfiguration dbConfiguration;

    public ConfiguredDatabaseHelper(Context context, String databaseName) {
        // Passes a null cursor factory and takes the schema version from resources.
        super(context, databaseName, null, context.getResources().getInteger(R.integer.db_version));
        dbConfiguration = new DBConfiguration();
        // getDao, onCreate and onUpgrade all read tableConfigs, and SQLiteOpenHelper does not open
        // the database in its constructor, so filling the map here is in time for them.
        loadTableConfigs();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
        // On a cache hit the same DAO instance is returned on every call.
        Dao<T, ?> dao = (Dao<T, ?>) daoCache.get(clazz);

        if (dao == null) {
            try {
                DatabaseTableConfig<T> config = (DatabaseTableConfig<T>) tableConfigs.get(clazz);
                // If this throws SQLException, nothing is cached and null is returned, so the next
                // call tries again.
                dao = DaoManager.createDao(getConnectionSource(), config);
                // save it in the cache
                daoCache.put(clazz, dao);
            } catch (SQLException ignore) { }
        }
        return (D) dao;
    }

    private void loadTableConfigs() {
        // Cleared first so the map holds only the entries put below.
        tableConfigs.clear();

        tableConfigs.put(ImageData.class, dbConfiguration.getImageDataTableConfig());
        tableConfigs.put(ManifestItem.class, dbConfiguration.getManifestItemTableConfig());
        tableConfigs.put(OntologyNode.class, dbConfiguration.getOntologyNodeTableConfig());
        tableConfigs.put(OntologyNodeImage.class, dbConfiguration.getOntologyNodeImageTableConfig());
        tableConfigs.put(RootItem.class, dbConfiguration.getRootItemTableConfig());
        tableConfigs.put(RootItemImage.class, dbConfiguration.getRootItemImageTableConfig());

        tableConfigs.put(StoreCatalog.class, dbConfiguration.getStoreCatalogTableConfig());
        tableConfigs.put(StoreCatalogPage.class, dbConfiguration.getStoreCatalogPageTableConfig());
        tableConfigs.put(StoreCatalogPageProduct.class, dbConfiguration.getStoreCatalogPageProductTableConfig());
        tableConfigs.put(StoreCatalogImage.class, dbConfiguration.getStoreCatalogImageTableConfig());

        tableConfigs.put(MySavedItem.class, dbConfiguration.getMySavedItemTableConfig());
        tableConfigs.put(MyRecentsItem.class, dbConfiguration.getMyRecentsItemTableConfig());
        tableConfigs.put(MyCatalogFilterItem.class, dbConfiguration.getMyCatalogFilterItemTableConfig());

        tableConfigs.put(Product.class, dbConfiguration.getProductTableConfig());

        tableConfigs.put(StoreCatalogPageImage.class, dbConfiguration.getStoreCatalogPageImageTableConfig());
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        try {
            // A HashMap key set has no defined order, so tables are created in no fixed order.
            Set<Class<?>> tables = tableConfigs.keySet();
            for (Class<?> clazz : tables) {
                TableUtils.createTable(connectionSource, tableConfigs.get(clazz));
            }
        } catch (Exception e) {
            // Thrown on, so the open fails and its transaction is rolled back instead of leaving
            // tables missing.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Set<Class<?>> tables = tableConfigs.keySet();
            for (Class<?> clazz : tables) {
                // With ignoreErrors true, a table missing from the old database, such as one for a
                // newly mapped class, does not stop the loop.
                TableUtils.dropTable(connectionSource, tableConfigs.get(clazz), true);
            }
            // Recreates every table from the current configs.
            onCreate(sqliteDatabase, connectionSource);
        } catch (SQLException e) {
            // Only a SQLException from dropping is logged here; a failure in onCreate comes out as
            // a RuntimeException and propagates.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public <T extends IEntity> T save(Dao<T, Integer> dao, T entityToUpdate) throws SQLException {
        dao.create(entityToUpdate);
        // Re-reads the row by id, so the entity's id must be set by create, for example a
        // generated one, or the lookup fails to find the row.
        return dao.queryForId(entityToUpdate.getId());
    }

    @Override
    public void close() {
        super.close();
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseDaoEnabled<T, Integer>> T newObject(Class<T> clazz) {
        T result = null;
        // Returns null for a class with no table config or when the instance cannot be created.
        if(tableConfigs.keySet().contains(clazz)) {
            try {
                result = clazz.newInstance();
                // Attaches the cached DAO so the object's own BaseDaoEnabled methods, such as
                // create and update, can reach the database.
                result.setDao((Dao<T, Integer>) getDao(clazz));
            } catch (Exception e) {
            }
        }
        return result;
    }
}
