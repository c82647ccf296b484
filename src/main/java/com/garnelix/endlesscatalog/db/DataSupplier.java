package com.garnelix.endlesscatalog.db;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list filled by loadData and posts DATA_LOADED_CMD to the handler after each reload that
 * loads one. The message carries no object, so receivers call getData.
 */
public abstract class DataSupplier<T> {

    public static final int DATA_LOADED_CMD = 1000;
    
    protected Context ctx;
    protected List<T> data = new ArrayList<>();
    protected Handler handler;

    public DataSupplier(Context ctx, Handler handler) {
        this.ctx = ctx;
        this.handler = handler;
    }

    /**
     * Runs reload on a new thread, so loadData must not touch views.
     */
    public void asyncReload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        }).start();
    }

    public synchronized void reload() {
        synchronized (data) {
            data.clear();
            // data now refers to the list loadData returned, not the one cleared above. A failed
            // load (null) keeps the cleared list and is not reported as loaded.
            List<T> loaded = loadData();
            if (loaded != null) {
                data = loaded;
                sendEvent(DATA_LOADED_CMD);
            }
        }
    }

    private void sendEvent(int code) {
        if (handler != null) {
            Message m = handler.obtainMessage(code, null);
            handler.sendMessage(m);
        }
    }

    protected abstract List<T> loadData();

    public List<T> getData() {
        return data;
    }
}
