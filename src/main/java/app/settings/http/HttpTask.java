/*
 * Runs HttpClient.postForm on a background thread and reports the JSON reply to a Listener on the
 * UI thread. onStart fires before the request. onResponse is called for every result, including
 * null, and then at most one of onInvalid, onSuccess or onFailure runs, chosen by the reply's
 * "success" field.
 */
package app.settings.http;

import android.os.AsyncTask;

import app.util.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * This value is passed to postForm as the action name, and postForm builds the full address
     * from it.
     */
    public String url;
    public Map<String, String> params;
    public Listener listener;

    public interface Listener {
        void onStart();

        void onInvalid(JSONObject res);

        void onResponse(JSONObject res);

        void onSuccess(JSONObject res);

        void onFailure(JSONObject res);
    }

    public HttpTask(final String url, final Map<String, String> params, final Listener listener) {
        LogUtils.logTrace("HttpTask: " + url);
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public JSONObject doInBackground(Void... empty) {
        // postForm also writes d_id and v_id into params.
        return HttpClient.postForm(url, params);
    }

    @Override
    public void onPreExecute() {
        listener.onStart();
    }

    @Override
    public void onPostExecute(JSONObject res) {
        listener.onResponse(res);

        if (res == null) {
            // A null reply, whether from a failed request or a body that is not JSON, reaches
            // onInvalid as null.
            listener.onInvalid(res);
        } else {
            try {
                if (!res.has("success")) {
                    listener.onInvalid(res);
                } else if (res.getBoolean("success")) {
                    listener.onSuccess(res);
                } else {
                    listener.onFailure(res);
                }
            } catch (JSONException e) {
                LogUtils.logException(e);
            }
        }

        super.onPostExecute(res);
    }

}
