/*
 * Performs blocking GET and POST requests with JSON headers and returns the response body as a
 * string. Each call builds a fresh DefaultHttpClient, registers HttpsSocketFactory for https on
 * port 443, sets 10-second connect and read timeouts, and shuts the connection manager down in
 * finally. A status outside 200–399 raises IOException with the reason phrase, and a response
 * without an entity yields null.
 */
package com.cynorio.http;

import android.util.Log;

import com.cynorio.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpClient {

    /**
     * Seconds; converted to milliseconds where the timeouts are set.
     */
    private static final int CONNECTION_TIMEOUT = 10; // 10 secs
    private static final int HTTPS_PORT = 443;
    private static final String TAG = HttpClient.class.getSimpleName();

    public String get(String uri) throws IOException {
        return request(new HttpGet(uri));
    }

    public String post(String uri, JSONObject requestJson) throws IOException {
        final HttpPost request = new HttpPost(uri);
        // The JSON body is encoded as UTF-8.
        request.setEntity(new StringEntity(requestJson.toString(), "UTF-8"));
        return request(request);
    }

    public String request(HttpRequestBase httpRequest) throws IOException {

        Log.d(TAG, "Request url: " + httpRequest.getURI());

        String responseBody = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Overrides the https scheme for this client only, so its https sockets come from
        // HttpsSocketFactory.
        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", HTTPS_PORT, new HttpsSocketFactory()));
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TimeUtils.secondsToMilliseconds(CONNECTION_TIMEOUT));
        // The socket timeout limits each wait for data, not the whole request.
        HttpConnectionParams.setSoTimeout(httpParams, TimeUtils.secondsToMilliseconds(CONNECTION_TIMEOUT));

        httpRequest.addHeader("accept", "application/json");
        // Both headers go on every request, including GET, which has no body.
        httpRequest.addHeader("Content-type", "application/json");

        try {
            final HttpResponse serverResponse = httpClient.execute(httpRequest);

            StatusLine statusLine = serverResponse.getStatusLine();
            // Redirect codes pass this check: 404 or 101 throws, 204 or 302 goes on to read any
            // entity. A null status line skips the check entirely.
            if (statusLine != null && (statusLine.getStatusCode() >= 400 || statusLine.getStatusCode() < 200)) {
                throw new IOException(statusLine.getReasonPhrase());
            }

            final HttpEntity responseEntity = serverResponse.getEntity();
            if (responseEntity != null) {
                InputStream responseStream = responseEntity.getContent();
                responseBody = convertStreamToString(responseStream);
                responseStream.close();
            }
        } finally {
            // Runs on both success and failure, so each call releases its connections.
            httpClient.getConnectionManager().shutdown();
        }

        return responseBody;
    }

    private static String convertStreamToString(InputStream inputStream) throws IOException {

        // Decodes with the platform default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseBuilder = new StringBuilder();
        String responseLine;
        while ((responseLine = bufferedReader.readLine()) != null) {
            // readLine strips line terminators, so a multi-line body is joined without newlines;
            // an empty body gives "".
            responseBuilder.append(responseLine);
        }
        return responseBuilder.toString();
    }
}
