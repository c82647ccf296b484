/*
 * Fetches a URL with HTTP GET and returns its body as a JSON object, or null. It adds the cookies
 * the subclass supplies, notifies the registered listeners before the request and on success or
 * failure, and records any "flsid" in the body as the session id. Offline mode and socket errors
 * also notify the timeout listener.
 */
package com.garnelix.endlesscatalog.service;

import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.utils.ConnectionUtils;

import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public abstract class AbstractHTTPService {

	private static final String TAG = AbstractHTTPService.class.getSimpleName();

	public interface ISocketTimeoutListener {
		void onSocketTimeout();
	}

	/**
	 * The HashSet ignores duplicate listeners and notifies them in no set order.
	 */
	private Set<IServiceListener> operationListeners = new HashSet<IServiceListener>();

	private ISocketTimeoutListener socketTimeoutListener;

	public void setSocketTimeoutListener(ISocketTimeoutListener socketTimeoutListener) {
		this.socketTimeoutListener = socketTimeoutListener;
	}

	public void addServiceListener(IServiceListener listener) {
		operationListeners.add(listener);
	}

	public void removeServiceListener(IServiceListener listener) {
		operationListeners.remove(listener);
	}

	private void fireRequested(String url) {
		for (IServiceListener listener : operationListeners) {
			listener.requested(url);
		}
	}

	private void fireResponsed(String url) {
		for (IServiceListener listener : operationListeners) {
			listener.responsed(url);
		}
	}

	private void fireFailed(String url) {
		for (IServiceListener listener : operationListeners) {
			listener.failed(url);
		}
	}
	
	protected abstract String getCookies();

	protected JSONObject readData(String url) throws Exception {
		HttpGet httpGet = new HttpGet(url);

		String cString = getCookies();
		if (cString != null)
		{
			httpGet.addHeader("Cookie", cString);
		}
		
		fireRequested(url);
		JSONObject result = null;

		// In offline mode no request is sent; the call reports a failure and a socket timeout,
		// then returns null.
		if (!Settings.INSTANCE.isOffline()) {

			// Up to three attempts; a socket error ends the attempts at once
			int counter = 0;
			// The counter allows attempts 1, 2 and 3. A non-200 status ends at once with null and
			// without a failure event, and a SocketException also ends at once. Any other
			// exception retries, so three such failures return null after three failure events.
			while (++counter <= 3) {

				HttpEntity httpEntity = null;
				try {
					try {

						HttpResponse executeResponse = ConnectionUtils.httpClient.execute(httpGet);

						if (executeResponse.getStatusLine().getStatusCode() == 200) {

							httpEntity = executeResponse.getEntity();
							byte[] byteResponse = EntityUtils.toByteArray(httpEntity);
							fireResponsed(url);
							// The bytes are decoded with the platform default charset; a malformed
							// body throws here and counts as a retryable failure.
							JSONObject jObject = new JSONObject(new String(byteResponse));

							if (jObject.has("flsid")) {
								Settings.INSTANCE.setSessionId(jObject.getString("flsid"));
							}
							result = jObject;
							break;

						} else {
							result = null;
							break;
						}
					} finally {
						if (httpEntity != null) {
							// The body is consumed even when parsing fails, so the client can
							// release the connection.
							httpEntity.consumeContent();
						}
					}
				} catch (SocketException e) {
					result = null;
					fireFailed(url);
					if (socketTimeoutListener != null) {
						socketTimeoutListener.onSocketTimeout();
					}
					break;
				} catch (Exception e) {
					result = null;
					fireFailed(url);
				}
			}
		} else {

			fireFailed(url);
			if (socketTimeoutListener != null) {
				socketTimeoutListener.onSocketTimeout();
			}
			result = null;
		}

		return result;
	}
}
