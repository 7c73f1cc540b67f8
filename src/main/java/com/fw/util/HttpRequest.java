/*
 * Runs one web-service call as an AsyncTask. onPreExecute may show a modal progress dialog,
 * doInBackground builds a form body from the first params map and posts it, and onPostExecute
 * closes the dialog and then either toasts the error or passes the text to the listener. The
 * listener also gets the method and id given at construction, so one listener can tell apart
 * several calls it started, as DeviceZone does. As an AsyncTask, each instance can be executed
 * only once.
 */
package com.fw.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fw.xuanxin.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the platform's web service: the params are POSTed form-encoded to the base address
 * (string server_url) plus the method name, and the reply text goes to the listener on the main
 * thread. A failed request shows getdataerror and does not call the listener.
 */
public class HttpRequest extends AsyncTask<HashMap<String, Object>, Void, String> {

	public interface RequestListener {
		void onResponse(String method, int id, String result);
	}

	private final Context context;
	private final int id;
	private final String method;
	private final String progressText;
	private ProgressDialog progressDialog;
	private RequestListener listener;

	/** A null progressText shows no dialog. */
	public HttpRequest(Context context, int id, String progressText, String method) {
		this.context = context;
		this.id = id;
		this.progressText = progressText;
		this.method = method;
	}

	/**
	 * With showProgress the dialog shows the string loading; without it no dialog appears.
	 */
	public HttpRequest(Context context, int id, boolean showProgress, String method) {
		this(context, id, showProgress ? context.getString(R.string.loading) : null, method);
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (progressText != null) {
			// Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
			// closes it.
			progressDialog = ProgressDialog.show(context, null, progressText, true, false);
		}
	}

	@Override
	protected String doInBackground(HashMap<String, Object>... params) {
		try {
			StringBuilder form = new StringBuilder();
			// Only params[0] is read, in the HashMap's iteration order; each value goes through
			// String.valueOf, so an int 5 is sent as "5". For example {DeviceID=5} gives
			// "DeviceID=5".
			for (Map.Entry<String, Object> entry : params[0].entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			// The method name is appended to server_url with no separator added.
			HttpURLConnection connection = (HttpURLConnection) new URL(
					context.getString(R.string.server_url) + method).openConnection();
			// Waits up to 15 s to connect and 30 s on each read; a timeout is an IOException and
			// ends as null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 counts as failure, and the body of such a reply is not
			// read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// On failure the listener is not called, so a screen waiting for a reply gets only this
		// toast.
		if (result == null) {
			Toast.makeText(context, R.string.getdataerror, Toast.LENGTH_SHORT).show();
		} else if (listener != null) {
			listener.onResponse(method, id, result);
		}
	}
}
