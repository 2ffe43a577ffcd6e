package com.calrolia.forums;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Holds the Session of an activity, and shows its alerts and calls the web API for it.
 */
public class Helper {
	private Context context;
	private Session session;

	public Helper(Context context) {
		this.context = context;
		this.session = new Session(context);
		this.session.load();
	}

	public Session getSession() {
		return this.session;
	}

	public void debug(String msg) {
		System.out.println("DEBUG MSG: " + msg);
	}

	public void showAlert(String title, String message) {
		new AlertDialog.Builder(this.context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	/**
	 * Sends the params to the url, as a POST form or else as a GET query, with the forum session
	 * as the PHPSESSID cookie if asked. Returns the parsed answer (a JSONArray or a JSONObject), or
	 * null when the server can't be reached or doesn't answer 200.
	 */
	public Object getJsonFromWebAPI(String url, HashMap<String, String> params, boolean post, boolean withSession) throws JSONException {
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			if (!post && query.length() > 0) {
				url += (url.indexOf('?') == -1 ? "?" : "&") + query;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (withSession) {
				connection.setRequestProperty("Cookie", "PHPSESSID=" + this.session.getSessionID());
			}
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				debug("[web api] " + url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONTokener(body.toString("UTF-8")).nextValue();
		} catch (IOException e) {
			debug("[web api] " + url + " error: " + e.getMessage());
			return null;
		}
	}
}
