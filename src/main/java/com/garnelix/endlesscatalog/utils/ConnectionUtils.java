package com.garnelix.endlesscatalog.utils;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * The one HTTP client shared by the services and the image and update tasks, and the query string
 * builder for the service requests.
 */
public class ConnectionUtils {

	/**
	 * Thread-safe (pooled connections). Requests go through the JVM's proxy settings
	 * (http.proxyHost/http.proxyPort) via the default ProxySelector.
	 */
	public static HttpClient httpClient = createHttpClient();

	private static HttpClient createHttpClient() {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(10);
		DefaultHttpClient client = new DefaultHttpClient(manager);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(manager.getSchemeRegistry(), ProxySelector.getDefault()));
		// Callers release the connection only for 200 answers, so any other body is read here and
		// its connection goes back to the pool at once.
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && response.getEntity() != null) {
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
			}
		});
		return client;
	}

	/**
	 * Returns "k=v&k=v", ready to put after "?". Entries with a null value are left out. Values are
	 * form-encoded and keys are not.
	 */
	public static String buildQueryFromMap(Map<String, ?> params) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			if (query.length() > 0) {
				query.append("&");
			}
			query.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue().toString()));
		}
		return query.toString();
	}
}
