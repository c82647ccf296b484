/*
 * Loads every filter row stored for the current user, whose id is read from Settings on each load,
 * for the DataSupplier reload cycle; item values are not checked here.
 */
package com.garnelix.endlesscatalog.db;

import android.content.Context;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.model.MyCatalogFilterItem;

import java.sql.SQLException;
import java.util.List;

public class MyCatalogFilterDataSupplier extends DataSupplier<MyCatalogFilterItem> {

    private static final String TAG = MyCatalogFilterDataSupplier.class.getSimpleName();

    public MyCatalogFilterDataSupplier(Context ctx, Handler handler) {
        super(ctx, handler);
    }

    @Override
    protected List<MyCatalogFilterItem> loadData() {
        Dao<MyCatalogFilterItem, ?> dao = MainApp.dbHelper.getDao(MyCatalogFilterItem.class);
        // Null after a SQLException, which the base reload treats as a failed load: the list stays
        // cleared and no event is posted.
        List<MyCatalogFilterItem> result = null;
        try {
            result = dao.queryForEq("user_id", Settings.INSTANCE.getUid());
        } catch (SQLException e) {
        }

        return result;
    }
}
