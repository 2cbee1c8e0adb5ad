/*
 * Fetches the recharge balance off the main thread and shows it through Recharge.showBalance.
 * onPreExecute runs on the UI thread, shows a wait message and creates the empty form parameters.
 * doInBackground posts them to the balance path and keeps the result in response. onPostExecute,
 * back on the UI thread, closes the wait message and shows either the balance dialog or an error.
 */
package app.recharge;

import android.os.AsyncTask;

import app.core.DialogHelper;
import app.core.Strings;
import app.settings.http.HttpClient;
import app.util.LogUtils;

import com.fmlottery.app.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeBalanceTask extends AsyncTask<Void, Void, Void>
{
    public JSONObject response;
    public Map<String, String> params;

    @Override
    public void onPreExecute() {
        DialogHelper.showMessage(Strings.getStringById(R.string.consultando));
        params = new HashMap<>();
    }

    @Override
    public Void doInBackground(Void... args) {
        response = HttpClient.postForm(Recharge.balancePath, params);
        return null;
    }

    @Override
    public void onPostExecute(Void p)
    {
        DialogHelper.dismissAlert();
        // A null response counts as a failed request. A body without success is a bad response,
        // and success false shows the server's msg.
        if(response == null) {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.http_request_failed));
            return;
        }

        try {
            LogUtils.logInfo("res: " + response.toString());
            if(!response.has("success")) {
                DialogHelper.showErrorDialog(Strings.getStringById(R.string.http_request_bad_response));
                return;
            }
            if(response.getBoolean("success")) {
                Recharge.showBalance(
                        response.getString("contado"),
                        response.getString("credito"),
                        response.getString("total"));
            } else {
                DialogHelper.showErrorDialog(response.getString("msg"));
            }
        } catch(JSONException e) {
            // A missing balance field is shown as a bad response.
            LogUtils.logDebug("JSONException: " + e.getMessage());
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.http_request_bad_response));
        }
        super.onPostExecute(p);
    }
}
