/*
 * Runs a form POST on a worker thread and hands back the response body as one string. The
 * constructor copies the caller's map into params, and subclass constructors may then add entries
 * to it. doInBackground calls post, which sends only the String values as UTF-8 form fields to the
 * URL that getUrl supplies. parseResponse is a separate step that turns a flat JSON object body
 * into a map, and subclasses can override it for nested replies.
 */
package hk.gartano.android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

abstract class ApiRequestTask extends AsyncTask {

	/**
	 * Values are typed as Object, but post sends only the ones whose class is exactly String.
	 */
	protected Map<String, Object> params = new HashMap<String, Object>();
	private StringBuilder response = new StringBuilder();
	
	/**
	 * A null map leaves params empty; the caller's map is copied, so later changes to it do not
	 * reach the request.
	 */
	public ApiRequestTask(Map<String, String> params) {
		if (params != null) {
			this.params.putAll(params);
		}
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// The execute arguments are ignored; the result is the body string, or null when the
		// request failed.
		return this.post();
	}
	
	private String post() {

		HttpClient client = null;
		try {
			final HttpPost request = new HttpPost(this.getUrl());
			final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (final String key : this.params.keySet()) {
				final Object param = this.params.get(key);
				// This test skips nulls and any non-String value, such as a number or a nested
				// map, so they never become form fields.
				if (param != null && param.getClass().equals(String.class)) {
					pairs.add(new BasicNameValuePair(key, (String)param));
				}
			}
			request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
			final HttpParams httpParams = new BasicHttpParams();
			// The connect and read timeouts are both 20000 ms, so a stalled server ends the task
			// with a null result after about 20 seconds in either phase.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			client = new DefaultHttpClient(httpParams);
			final HttpResponse httpResponse = client.execute(request);
			final BufferedReader in = new BufferedReader(
					new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
			
			String line;
			// readLine strips line terminators, so a body of "a\nb" is stored as "ab"; a JSON body
			// still parses because newlines between its tokens are only whitespace.
			while ((line = in.readLine()) != null) {
				this.response = this.response.append(line);
			}
		} catch (final Exception e) {
			// Any failure, such as a bad URL, a network error or a missing entity, is printed and
			// turned into null.
			e.printStackTrace();
			return null;
		} finally {
			// closes the response stream with its connection
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return this.response.toString();
	}
	
	protected abstract String getUrl();
		
	/**
	 * Reads the body as one flat JSON object and converts each value with getString; malformed
	 * JSON or a read error gives null, not an empty map.
	 */
	protected Map<String, Object> parseResponse(final String response) {
		Map<String, Object> map = null;
		try {
            final JSONObject jsonObject = new JSONObject(response);
            map = new HashMap<String, Object>();
            final Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                map.put(key, jsonObject.getString(key));
            }
		} catch (final Exception e) {
			return null;
		}
		return map;
	}

}
