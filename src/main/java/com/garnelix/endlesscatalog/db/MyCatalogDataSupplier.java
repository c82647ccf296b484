/*
 * Loads the current user's saved items from the local database for the DataSupplier reload cycle.
 * It first reads the user's filter rows whose item_value is 0 and treats each row's item type as
 * hidden. It then queries saved items for the same user, with one not-equal condition per hidden
 * type, ordered by position from highest to lowest. The user id is read from Settings on each
 * load, so a reload after the user changes picks up the new account.
 */
package com.garnelix.endlesscatalog.db;

import android.content.Context;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.MyCatalogFilterItem;
import com.garnelix.endlesscatalog.model.MySavedItem;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyCatalogDataSupplier extends DataSupplier<MySavedItem> {

    private static final String TAG = MyCatalogDataSupplier.class.getSimpleName();

    public MyCatalogDataSupplier(Context ctx, Handler handler){
        this(ctx, handler, null, null);
    }

    public MyCatalogDataSupplier(Context ctx, Handler handler, String selection) {
        this(ctx, handler, selection, null);
    }

    public MyCatalogDataSupplier(Context ctx, Handler handler, String selection, String[] selectionArgs) {
        super(ctx, handler);
    }

    @Override
    protected List<MySavedItem> loadData() {

        // Stays null if either query throws SQLException; the base reload then keeps its cleared
        // list and posts no loaded event.
        List<MySavedItem> result = null;
        try {
            String userId = Settings.INSTANCE.getUid();

            Dao<MyCatalogFilterItem, ?> filtersDao = MainApp.dbHelper.getDao(MyCatalogFilterItem.class);
            Dao<MySavedItem, ?> mySavedItemDao = MainApp.dbHelper.getDao(MySavedItem.class);

            Map<String, Object> params = new HashMap<>();
            params.put("user_id", userId);
            // Only this user's filter rows with item_value 0 name types to exclude; rows with
            // other values exclude nothing.
            params.put("item_value", 0);

            List<MyCatalogFilterItem> exclude = filtersDao.queryForFieldValues(params);

            QueryBuilder<MySavedItem, ?> builder = mySavedItemDao.queryBuilder();
            Where<MySavedItem, ?> where = builder.where().eq("user_id", userId);
            // Each excluded type adds AND item_type <> type, so for types A and B the condition is
            // user_id = uid AND item_type <> A AND item_type <> B. With no excluded rows only the
            // user condition applies.
            if(exclude.size() > 0){
                Iterator<MyCatalogFilterItem> i = exclude.iterator();
                while (i.hasNext()) {
                    MyCatalogFilterItem current = i.next();
                    where.and().ne("item_type", current.getItemType());
                }
            }
            // Passing false selects descending order, so the largest position comes first.
            builder.orderBy("position", false);
            result = mySavedItemDao.query(builder.prepare());
        } catch (SQLException e) {
        }

        return result;
    }

}
