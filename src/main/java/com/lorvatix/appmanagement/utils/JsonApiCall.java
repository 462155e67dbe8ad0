/*
 * Sends one JSON body by HTTP POST with Apache HttpClient and wraps the reply in a ResultVO. Each
 * call builds its own client and shuts it down afterwards. The call blocks, and Android refuses
 * network access on the main thread, so it has to run off the UI thread.
 */
package com.lorvatix.appmanagement.utils;

import com.lorvatix.VO.ResultVO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts JSON to the monitor server on the calling thread.
 */
public class JsonApiCall {

	/**
	 * Posts the object and returns the status code and body, whatever the code. A connection
	 * failure is thrown.
	 */
	public static ResultVO SendAPIData(JSONObject obj, String url) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setEntity(entity);

		HttpParams httpParameters = new BasicHttpParams();
		// Connecting may take up to 15000 ms and each wait for data up to 18000 ms; after that a
		// timeout exception reaches the caller.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 18000);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setParams(httpParameters);

		HttpResponse httpResponse = httpClient.execute(httpPost);
		ResultVO resultVO = new ResultVO();
		resultVO.setStatus(httpResponse.getStatusLine().getStatusCode());
		// The body is read completely before the connection manager is shut down, since the entity
		// streams from the connection that shutdown releases.
		resultVO.setResult(EntityUtils.toString(httpResponse.getEntity()));
		// If execute or toString throws, this shutdown is skipped and the exception propagates.
		httpClient.getConnectionManager().shutdown();
		return resultVO;
	}
}
