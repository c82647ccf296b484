package com.garnelix.endlesscatalog.service;

/**
 * This interface handles data request notifications
 */
public interface IServiceListener {
    /**
     * Called in case of data request
     * 
     * @param url
     *            - as string
     */
    void requested(String url);

    /**
     * Called in case of data response
     * 
     * @param response
     *            - as string
     */
    void responsed(String response);

    /**
     * Called in case of data request failure
     * 
     * @param message
     */
    void failed(String message);
}
