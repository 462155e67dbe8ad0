/*
 * Runs one HTTP request off the main thread and hands the result to a ResponseHelper callback.
 * execute(url) runs getJSONFromURL in the background; it returns the body of a 200 response or
 * null and records any failure in the ex field. onPostExecute then runs on the main thread and
 * reads ex to choose between onSuccess and onFailure with a message. Each request builds a fresh
 * client with a 15 s connect timeout and an 18 s read timeout.
 */
package com.torvolix.kavach.webservice;

import android.os.AsyncTask;
import android.util.Log;

import com.torvolix.kavach.exceptions.KavachException;
import com.torvolix.kavach.utils.Constants;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebServiceManager extends AsyncTask<String, Void, String> {

    private static final String TAG = "WebServiceManager";
    private JSONObject jsonRequest;
    private String requestType;
    private ResponseHelper responseHelper;

    /**
     * Written on the background thread and read in onPostExecute, and AsyncTask orders these two
     * steps.
     */
    private Exception ex = null;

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
        Log.d(TAG, "jsonRequest = " + params[0]);
        // params[0] is the URL, and any further params are ignored.
        return getJSONFromURL(params[0], jsonRequest, requestType);

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Failure is detected only through ex, so a 200 reply goes to onSuccess whatever its body
        // holds.
        if (ex == null) {
            responseHelper.onSuccess(result);

        } else if (ex instanceof IOException) {

            responseHelper.onFailure(Constants.ioExceptionMessage);
        } else if (ex instanceof KavachException) {

            // Any non-200 status arrives here as a KavachException and is reported as the generic
            // server message, not as its reason phrase.
            responseHelper.onFailure(Constants.kavachExceptionMessage);
        } else {
            // Any other error, such as an encoding failure, passes its own message, which may be
            // null.
            responseHelper.onFailure(ex.getMessage());
        }
    }

    public interface ResponseHelper {
        public void onSuccess(String result);

        public void onFailure(String errorReason);
    }

    public String getJSONFromURL(String url, JSONObject jsonRequest,
                                 String requestType) {
        HttpPost httpPost = new HttpPost(url);
        String responseString = null;
        try {
            // Only POST attaches the JSON body; any other type still sends a POST, just with no
            // entity.
            if (requestType.equalsIgnoreCase(Constants.POST_REQUEST)) {
                // With no charset argument, StringEntity encodes the text as ISO-8859-1.
                StringEntity entity = new StringEntity(jsonRequest.toString());
                httpPost.setHeader("Content-Type", "application/json");
                httpPost.setEntity(entity);
            }

            DefaultHttpClient httpClient = getHtppClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // Only exactly 200 counts as success, so a code such as 204 is treated as an error.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                responseString = EntityUtils.toString(httpResponse.getEntity());
                Log.d("Web service response is ", responseString + "");
            } else {
                ex = new KavachException(httpResponse.getStatusLine()
                        .getReasonPhrase());
            }
            // Shuts down this client's connection manager; since each request builds its own
            // client, no connection is reused.
            httpClient.getConnectionManager().shutdown();

        } catch (ClientProtocolException e) {
            ex = e;
            System.out.println("Client Protocol Exception occurred");
            e.printStackTrace();
        } catch (IOException e) {
            ex = e;
            System.out.println("IO Exception occurred");
            e.printStackTrace();
        } catch (Exception e) {
            ex = e;
            System.out.println("Exception occurred");
            e.printStackTrace();
        }
        return responseString;
    }

    private DefaultHttpClient getHtppClient() {
        HttpParams httpParameters = new BasicHttpParams();
        // 15,000 ms to establish the connection.
        int timeoutConnection = 1000 * 15;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);

        // 18,000 ms without data while reading ends in a socket timeout, which surfaces as an
        // IOException.
        int timeoutSocket = 1000 * 18;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.setParams(httpParameters);

        return httpclient;

    }
}
