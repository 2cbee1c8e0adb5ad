/*
 * Blocking HTTP helpers built on HttpURLConnection: a GET that reads a JSON body, a form POST, a
 * multipart file upload and a file download. postForm and uploadFile add the device id (d_id) and
 * seller id (v_id) to the caller's map and build the address from an action name with
 * ServerManager.buildUrl; fetchJson takes a full URL. The JSON methods log errors instead of
 * throwing and return null, or a null object when the body is not valid JSON, while downloadFile
 * shows a toast and returns false. All of them do network I/O on the calling thread; HttpTask
 * calls postForm from a background thread.
 */
package app.settings.http;

import android.net.Uri;

import app.core.DialogHelper;
import app.server.net.ServerManager;
import app.model.DeviceInfo;
import app.model.Seller;
import app.util.LogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    public static String buildQuery(Map<String, String> params) {
        final Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // appendQueryParameter percent-encodes each key and value, so {a: "x y"} becomes
            // "a=x%20y". Entries are joined with & in the map's iteration order.
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().getEncodedQuery();
    }

    public static JSONObject fetchJson(final String url) {
        // The buffer starts empty, so after an I/O failure the body is "" and the JSONObject
        // constructor throws, which makes the method return null.
        StringBuffer chaine = new StringBuffer("");
        try {
            URL url2 =new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
            connection.setRequestProperty("User-Agent", "Universal/2.0 (Android)");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = rd.readLine()) != null) {
                // readLine strips line breaks, so the lines are joined with no separator; JSON
                // does not need them.
                chaine.append(line);
            }
        } catch (IOException e) {
            LogUtils.logException(e);
        }

        final String res = chaine.toString();
        if (res != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(res);
            } catch (JSONException e) {
                LogUtils.logException(e);
            }
            return json;
        }
        return null;
    }

    public static JSONObject postForm(final String action, final Map<String, String> params) {
        // These puts change the caller's map, so it must be mutable, and they overwrite any d_id
        // or v_id the caller already set.
        params.put("d_id", DeviceInfo.getUniqueId());
        params.put("v_id", Seller.getSellerId());
        String reqStr = buildQuery(params);

        String res = null;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(ServerManager.buildUrl(action));

            LogUtils.logTrace("url:" + ServerManager.buildUrl(action));

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The encoded query is ASCII, so its byte count matches the one byte per char that
            // writeBytes sends below.
            connection.setRequestProperty("Content-Length", Integer.toString(reqStr.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");
            // Limits only connection setup to 5000 ms. When it expires, a SocketTimeoutException
            // is thrown, caught below, and the method returns null.
            connection.setConnectTimeout(5000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            final DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(reqStr);
            wr.flush();
            wr.close();

            //Get Response
            final InputStream is = connection.getInputStream();
            final BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            final StringBuffer response = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
                // Each line is followed by '\r', which JSON parsing treats as whitespace.
                response.append('\r');
            }
            rd.close();
            res = response.toString();

            LogUtils.logTrace("resx: " + res);

        } catch (MalformedURLException ex) {
            LogUtils.logException(ex);
        } catch (SocketTimeoutException ex) {
            LogUtils.logException(ex);
        } catch (IOException e) {
            LogUtils.logException(e);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        } finally {
            // Runs on every path, so the connection is released after success or failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A null res means the request failed, while a body that is not JSON still returns null
        // after logging. Callers get null in both cases and cannot tell them apart.
        if (res != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(res);
            } catch (JSONException e) {
                LogUtils.logException(e);
            }
            return json;
        }
        return null;
    }

    public static JSONObject uploadFile(final String action, final String path, final Map<String, String> params) {
        LogUtils.logWarn("Request.uploadFile() url:" + action);

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The body is one file part followed by one text part for each param, and it ends with
        // "--" + boundary + "--".
        String boundary = "******";

        params.put("d_id", "" + DeviceInfo.getUniqueId());
        params.put("v_id", Seller.getSellerId());

        String res = null;

        try {
            URL url = new URL(ServerManager.buildUrl(action));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

            ds.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename is the last path segment, e.g. "/sdcard/a/photo.jpg" gives "photo.jpg";
            // a path with no slash is used whole, since lastIndexOf returns -1 and -1 + 1 is 0.
            ds.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + path.substring(path.lastIndexOf("/") + 1) + "\"" + lineEnd);
            ds.writeBytes(lineEnd);

            FileInputStream fStream = new FileInputStream(path);
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            // Copies the file in 8192-byte chunks until read returns -1 at end of file.
            while ((length = fStream.read(buffer)) != -1) {
                ds.write(buffer, 0, length);
            }
            ds.writeBytes(lineEnd);

            for (String key : params.keySet()) {
                String value = params.get(key);

                ds.writeBytes(twoHyphens + boundary + lineEnd);
                ds.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                ds.writeBytes("Content-Type: text/plain" + lineEnd);
                ds.writeBytes(lineEnd);
                // writeBytes sends only the low byte of each char, so values go out as single
                // bytes.
                ds.writeBytes(value);
                ds.writeBytes(lineEnd);
            }

            ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            fStream.close();
            ds.flush();

            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr, bufferSize);
            // Only the first line of the reply is read, so the server's JSON must arrive on one
            // line.
            res = br.readLine();

            LogUtils.logTrace("res:" + res);
        } catch (MalformedURLException ex) {
            LogUtils.logException(ex);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }

        if (res != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(res);
            } catch (JSONException e) {
                LogUtils.logException(e);
            }
            return json;
        }
        return null;
    }

    /**
     * Returns true only when a non-empty file was written to destinationPath, replacing any
     * existing file there.
     */
    public static boolean downloadFile(String action, String destinationPath) {
        try {
            String url = ServerManager.buildUrl(action);

            URL url2 = new URL(url);

            HttpURLConnection c = (HttpURLConnection) url2.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            c.connect();

            File file = new File(destinationPath);
            FileOutputStream fos = new FileOutputStream(file);

            InputStream is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            // The loop stops when read returns -1 at end of stream; each chunk is written as it
            // arrives.
            while ((len1 = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
            }
            fos.close();

            // an empty download counts as a failure
            if (file.length() == 0) {
                // Deleting the empty file keeps a failed download from leaving a file that looks
                // complete.
                file.delete();
                return false;
            }
        } catch (MalformedURLException e) {
            // Each failure shows an orange toast with the error, logs it and returns false.
            DialogHelper.showOrangeToast("Error : MalformedURLException " + e);
            LogUtils.logException(e);
            return false;
        } catch (IOException e) {
            DialogHelper.showOrangeToast("Error : IOException " + e);
            LogUtils.logException(e);
            return false;
        } catch (Exception e) {
            DialogHelper.showOrangeToast("Error : Please check your internet connection " + e.getMessage());
            LogUtils.logException(e);
            return false;
        }
        return true;
    }

}
