/*
 * Stand-in for the old Facebook Android SDK's Util (com.facebook.android.Util): reads redirect URLs and
 * JSON replies of Facebook's service, and makes its HTTP requests.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/** The query and fragment parameters of a URL such as fbconnect://success#access_token=...&expires_in=... */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		try {
			URI uri = new URI(url);
			decodeInto(values, uri.getRawQuery());
			decodeInto(values, uri.getRawFragment());
		} catch (Exception e) {
			// a malformed URL carries no values
		}
		return values;
	}

	/** A reply as JSON; Graph's and REST's error replies (and a plain "false") throw FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{\"value\":true}";
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"), error.optInt("code"));
		}
		if (json.has("error_code")) {
			throw new FacebookError(json.optString("error_msg"), json.optInt("error_code"));
		}
		return json;
	}

	static String encodeUrl(Bundle params) {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (!(value instanceof String))
				continue;
			if (sb.length() > 0)
				sb.append('&');
			try {
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode((String) value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new AssertionError(e);
			}
		}
		return sb.toString();
	}

	private static void decodeInto(Bundle values, String encoded) throws UnsupportedEncodingException {
		if (encoded == null || encoded.length() == 0)
			return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/**
	 * GET puts the parameters in the query string; any other method is sent as a form POST carrying
	 * method=VERB. Error replies (status 400 and up) are read like any other reply.
	 */
	static String openUrl(String url, String method, Bundle params) throws IOException {
		String query = encodeUrl(params);
		HttpURLConnection conn;
		if ("GET".equals(method)) {
			conn = (HttpURLConnection) new URL(query.length() == 0 ? url : url + "?" + query).openConnection();
		} else {
			if (!"POST".equals(method)) {
				query = (query.length() == 0 ? "" : query + "&") + "method=" + method;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		if (in == null) {
			throw new FileNotFoundException(url);
		}
		try {
			return read(in);
		} finally {
			in.close();
		}
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
