/*
 * Runs one HTTP request off the UI thread and hands either the response body or a failure message
 * to a caller-supplied ResponseHelper. doInBackground takes the URL from the first execute
 * argument and calls getJSONFromURL. That method sends the JSON object as the body only for the
 * POST request type, returns the body of a 200 reply as text, and records any problem in the
 * shared ex field. onPostExecute then checks ex on the UI thread to pick onSuccess or onFailure.
 */
package com.dordatia.child.webservice;

import android.os.AsyncTask;
import android.util.Log;

import com.dordatia.child.exceptions.KavachException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class WebServiceManager extends AsyncTask<String, Void, String> {

	/**
	 * Stays null on success; onPostExecute treats any non-null value as failure and picks the
	 * message from its type.
	 */
	private Exception ex = null;
	private ResponseHelper responseHelper;
	private JSONObject jsonRequest;
	private static final String TAG = "WebServiceManager";
	private String requestType;

	public WebServiceManager(JSONObject jsonRequest, String requestType,
			ResponseHelper responseHelper) {
		this.responseHelper = responseHelper;
		this.jsonRequest = jsonRequest;
		this.requestType = requestType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		Log.d(TAG, "paramters = " + jsonRequest);
		// execute must be given the URL as its first argument; with no arguments params[0] throws.
		Log.d(TAG, "jsonRequest = " + params[0]);
		return getJSONFromURL(params[0], jsonRequest, requestType);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (ex == null) {
			responseHelper.onSuccess(result);
		} else {
			// A ClientProtocolException or a timeout is also an IOException, so both land here as
			// a connectivity problem.
			if (ex instanceof IOException) {
				responseHelper.onFailure("Connectivity problem");
			} else if (ex instanceof KavachException) {
				// For example, a 500 reply records a KavachException holding the reason phrase,
				// but the user only sees this fixed text.
				responseHelper.onFailure("Server problem");
			} else {
				// Covers other runtime failures, such as a null parameters object, whose own
				// message may be null.
				responseHelper.onFailure(ex.getMessage());
			}
		}
	}

	public String getJSONFromURL(String url, JSONObject parameters,
			String requestType) {
		HttpPost httpRequest = new HttpPost(url);
		InputStream is = null;
		String result = null;
		try {
			// Any other request type still sends an HttpPost, but with no body and no Content-Type
			// header.
			if (requestType.equalsIgnoreCase("POST")) {
				StringEntity se = new StringEntity(parameters.toString());
				httpRequest.setHeader("Content-Type", "application/json");
				httpRequest.setEntity(se);
			}
			DefaultHttpClient httpclient = getHtppClient();

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httpRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only exactly 200 counts as success, so a 201 or 204 reply follows the failure path.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				String jString = convertInputStreamToString(is);
				// The entity stream is already consumed and closed above
				result = jString;
				Log.d("Web service response is ", "" + result);

			} else {
				result = null;
				ex = new KavachException(response.getStatusLine()
						.getReasonPhrase());
			}
			httpclient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			ex = e;
			result = null;
			e.printStackTrace();
		} catch (IOException e) {
			ex = e;
			result = null;
			e.printStackTrace();
		} catch (Exception e) {
			ex = e;
			result = null;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds a fresh client on each call, allowing 15 seconds to connect and 18 seconds between
	 * incoming data.
	 */
	private DefaultHttpClient getHtppClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 18000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.setParams(httpParameters);
		return httpclient;
	}

	// interface interact with calling context.
	public interface ResponseHelper {
		public void onSuccess(String response);

		public void onFailure(String message);
	}

	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		// Without a named charset, InputStreamReader decodes using the platform default.
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuilder body = new StringBuilder();
		String result = "";
		try {
			// read() keeps the body's line breaks as they came.
			for (int c; (c = bufferedReader.read()) != -1;)
				body.append((char) c);
			result = body.toString();

			inputStream.close();
		} catch (IOException e) {
			// a body cut short is a failure, not the body
			throw e;
		}
		return result;
	}

}
