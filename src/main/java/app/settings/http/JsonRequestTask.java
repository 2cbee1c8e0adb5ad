/*
 * Runs a file upload through HttpClient.uploadFile off the UI thread and reports the JSON reply to
 * a ResponseCallback on the UI thread. onStart fires before the background work. Afterwards
 * onComplete always fires first, followed by at most one of onError, onSuccess or onFailure,
 * chosen from the reply's "success" field.
 */
package app.settings.http;

import android.os.AsyncTask;

import app.util.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestTask extends AsyncTask<Void, Void, JSONObject> {
    public String url;
    public String filePath;
    public Map<String, String> params;
    public ResponseCallback callback;

    public interface ResponseCallback {
        void onSuccess(JSONObject json);

        void onFailure(JSONObject json);

        void onComplete(JSONObject json);

        void onError(JSONObject json);

        void onStart();
    }

    public JsonRequestTask(String url, String filePath, Map<String, String> params, ResponseCallback callback) {
        this.url = url;
        this.filePath = filePath;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        callback.onStart();
    }

    @Override
    public JSONObject doInBackground(Void... params) {
        // The varargs parameter shadows the field, so this.params is needed to pass the stored
        // map.
        return HttpClient.uploadFile(url, filePath, this.params);
    }

    /**
     * A null reply or one without "success" goes to onError, true goes to onSuccess and false goes
     * to onFailure. A value getBoolean cannot read, such as 1, throws JSONException, which is only
     * logged, so none of the three is called.
     */
    @Override
    public void onPostExecute(JSONObject json) {
        callback.onComplete(json);

        if (json == null) {
            callback.onError(json);
        } else {
            try {
                if (!json.has("success")) {
                    callback.onError(json);
                } else if (json.getBoolean("success")) {
                    callback.onSuccess(json);
                } else {
                    callback.onFailure(json);
                }
            } catch (JSONException e) {
                LogUtils.logException(e);
            }
        }

        super.onPostExecute(json);
    }
}
