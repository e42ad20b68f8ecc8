/*
 * Fetches a URL over HttpURLConnection and returns the body as text, or parsed as a JSON object or
 * array. loadUrlData retries sendRawRequest up to three times, but only after SSL or socket
 * exceptions. sendRawRequest chooses GET or POST, asks for gzip when compression is on, rejects
 * any status other than 200, and unzips the body when the server reports gzip.
 * convertStreamToString reads the stream to its end and closes it.
 */
package com.melmelix.lib.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlLoader {

    protected static final String TAG = "StartAD-UrlLoader";
    protected static final int MAX_TRIES = 3;

    protected boolean compressionEnabled = true;

    public void setCompressionEnabled(Boolean value) {
        compressionEnabled = value;
    }

    public JSONArray loadUrlJSONArrayData(String url) throws IOException, JSONException {
        return new JSONArray(loadUrlData(url));
    }

    /**
     * Throws JSONException when the body is not a JSON object, including when it is empty.
     */
    public JSONObject loadUrlJSONObjectData(String url) throws IOException, JSONException {
        return new JSONObject(loadUrlData(url));
    }

    public JSONArray loadUrlJSONArrayData(String url, String postdata) throws IOException, JSONException {
        return new JSONArray(loadUrlData(url, postdata));
    }

    public JSONObject loadUrlJSONObjectData(String url, String postdata) throws IOException, JSONException {
        return new JSONObject(loadUrlData(url, postdata));
    }

    public String loadUrlData(String url) throws IOException {
        return loadUrlData(url, null);
    }

    public String loadUrlData(String url, String postdata) throws IOException {
        String response = "";
        // Other IOExceptions, such as the non-200 "Network error", leave the loop at once, and the
        // third SSL or socket failure is rethrown by processNetworkException, so the loop ends
        // only by a successful break or by a throw.
        for (int tries = 1; tries <= MAX_TRIES; tries++) {
            try {
                Log.i(TAG, "TRIES " + tries);
                response = sendRawRequest(url, postdata);
                break;
            } catch (SSLException ex) {
                processNetworkException(tries, ex);
            } catch (SocketException ex) {
                processNetworkException(tries, ex);
            }
        }

        Log.i(TAG, "response=" + response);
        return response;
    }

    protected String sendRawRequest(String urlString, String postdata) throws IOException {
        URL url = null;
        HttpURLConnection conn = null;

        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading may each wait up to 30 seconds per attempt.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setDoInput(true);

            if (compressionEnabled) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }

            // A null or empty postdata sends a GET; otherwise the body is written as UTF-8 and the
            // request becomes a POST.
            if (postdata != null && postdata.length() > 0) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream output = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                writer.write(postdata);
                writer.close();
                output.close();
            }
            else
            {
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
            }

            // Starts the query
            int responseCode = conn.getResponseCode();

            Log.i(TAG, "response code=" + responseCode);

            // Any status other than 200, including other 2xx codes, throws here, and loadUrlData
            // does not retry this IOException.
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("Network error");

            InputStream is = new BufferedInputStream(conn.getInputStream(), 8192);

            String hdr = conn.getHeaderField("Content-Encoding");
            // Decompresses only when the server declares gzip, so a plain reply is still read
            // correctly even when gzip was requested.
            if(hdr != null && hdr.equalsIgnoreCase("gzip"))
                is = new GZIPInputStream(is);

            return convertStreamToString(is);
        } finally {
            if (conn != null) {
                // Runs on every path, including after the status check throws.
                conn.disconnect();
            }
        }
    }

    protected void processNetworkException(int tries, IOException ex) throws IOException {
        ex.printStackTrace();

        // Rethrows on the last attempt; earlier failures are only printed, so the loop tries
        // again.
        if (tries == MAX_TRIES)
            throw ex;
    }

    public String convertStreamToString(InputStream is) throws IOException
    {
        // Decodes with the platform default charset, since none is given.
        InputStreamReader reader = new InputStreamReader(is);
        StringWriter out = new StringWriter();
        int n;
        char[] buffer = new char[1024];

        try
        {
            while ((n = reader.read(buffer)) != -1)
            {
                out.write(buffer,0,n);
            }
        }
        finally
        {
            try
            {
                // The stream is closed even when reading fails; a failure to close is only
                // printed.
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return out.toString();
    }

}
