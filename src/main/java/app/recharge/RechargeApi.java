/*
 * Sends the three recharge requests, list, new sale and void, each as an HttpTask whose listener
 * callbacks drive the dialogs in Recharge and DialogHelper. fetchList hands the returned array to
 * Recharge.showList. sendNew prints a ticket on success; on a rejection or an unusable response it
 * reopens the make or confirm dialog with the same company, amount and phone so the sale can be
 * corrected or resent. sendVoid reports the server's message. The static handler is used only to
 * delay printing when the printer is not ready.
 */
package app.recharge;

import android.os.Handler;

import app.core.DialogHelper;
import app.core.Strings;
import app.settings.http.HttpTask;
import app.ticket.print.PrinterManager;
import app.ticket.print.TicketPrintJob;
import app.util.LogUtils;

import com.fmlottery.app.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeApi
{
    /**
     * new Handler() binds to the looper of the thread that first loads this class, so tasks posted
     * to it run on that thread.
     */
    public static Handler handler = new Handler();
    public static Handler getHandler()
    {
        return handler;
    }

    /**
     * Posts an empty parameter map to the list path. A successful body must hold a list array;
     * otherwise the JSONException is only logged and no list appears.
     */
    public static void fetchList()
    {
        HttpTask.Listener listener = new HttpTask.Listener()
        {
            @Override
            public void onStart()
            {
                DialogHelper.showMessage(Strings.getStringById(R.string.consultando));
            }

            @Override
            public void onSuccess(JSONObject json)
            {
                try {
                    JSONArray dataset = json.getJSONArray("list");
                    Recharge.showList(dataset);
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                }
            }

            @Override
            public void onFailure(JSONObject json)
            {
                try {
                    DialogHelper.showErrorDialog(json.getString("msg"));
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                }
            }

            @Override
            public void onInvalid(JSONObject json)
            {
                // A null body is reported as a connection error, and any other invalid body as a
                // bad-response toast.
                if(json == null) {
                    DialogHelper.showConnectionError(null);
                } else {
                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.http_request_bad_response));
                }
            }

            @Override
            public void onResponse(JSONObject json)
            {
                // Closes the wait message shown in onStart.
                DialogHelper.dismissAlert();
            }
        };

        HashMap<String, String> params = new HashMap<>();
        final HttpTask task = new HttpTask(Recharge.listPath, params, listener);
        task.execute();
    }

    /**
     * Params use the keys company, phone and monto; the caller's amount is sent under monto.
     */
    public static void sendNew(final String company, final String amount, final String phone)
    {
        Map<String, String> params = new HashMap<>();
        params.put("company", company);
        params.put("phone", phone);
        params.put("monto", amount);

        HttpTask.Listener listener = new HttpTask.Listener()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onSuccess(final JSONObject json)
            {
                try {
                    // If the printer is not ready, the job is started once after 3000 ms without
                    // checking readiness again. In both cases the success message is shown right
                    // after the job is started or scheduled.
                    if(PrinterManager.isReady()) {
                        (new TicketPrintJob(json)).start();
                    }
                    else {
                        getHandler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run() {
                                (new TicketPrintJob(json)).start();
                            }
                        }, 3000L);
                    }

                    // If msg is missing, the exception is only logged and no message appears, but
                    // the print job has already been started or scheduled.
                    DialogHelper.showAlertMessage(json.getString("msg"));
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                }
            }

            @Override
            public void onFailure(JSONObject json)
            {
                try {
                    String errCode, errMsg;
                    // The phone and monto error codes send the user back to the editable make
                    // dialog with the rejected values. Any other code, or none, reopens the
                    // confirm dialog so the same sale can be resent. The server's msg is then
                    // shown as a toast.
                    if(json.has("error_code")) {
                        errCode = json.getString("error_code");
                        switch(errCode) {
                            case "phone":
                                Recharge.showMakeDialog(company, amount, phone);
                                break;
                            case "monto":
                                Recharge.showMakeDialog(company, amount, phone);
                                break;
                            default:
                                Recharge.showConfirm(company, amount, phone);
                        }
                    } else {
                        Recharge.showConfirm(company, amount, phone);
                    }
                    errMsg = json.getString("msg");
                    DialogHelper.showOrangeToast(errMsg);
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                    // If error_code or msg cannot be read, the confirm dialog is reopened so the
                    // entered values are kept.
                    Recharge.showConfirm(company, amount, phone);
                }
            }

            @Override
            public void onInvalid(JSONObject json)
            {
                // The confirm dialog is reopened before the error is reported, so an unusable
                // response still leaves the sale ready to resend.
                Recharge.showConfirm(company, amount, phone);
                if(json == null) {
                    DialogHelper.showConnectionError(null);
                } else {
                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.http_request_bad_response));
                }
            }

            @Override
            public void onResponse(JSONObject json)
            {
                // Closes the loading indicator; this request does not open one itself, since its
                // onStart is empty.
                DialogHelper.dismissLoading();
            }
        };

        HttpTask task = new HttpTask(Recharge.newPath, params, listener);
        task.execute();
    }

    /**
     * Voids one recharge by id, sent under the reg_id key.
     */
    public static void sendVoid(final String rechargeId)
    {

        Map<String, String> params = new HashMap<>();
        params.put("reg_id", rechargeId);

        HttpTask.Listener listener = new HttpTask.Listener()
        {
            @Override
            public void onStart()
            {
                DialogHelper.showMessage(Strings.getStringById(R.string.procesando));
            }

            @Override
            public void onSuccess(final JSONObject json)
            {
                try {
                    DialogHelper.showAlertMessage(json.getString("msg"));
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                }
            }

            @Override
            public void onFailure(JSONObject json)
            {
                try {
                    String message = null;
                    // When the failure body has an info key, msg is shown as the detail of a
                    // notice titled with the processed-request string rather than as an error
                    // dialog. msg is read in both branches, so if it is missing the exception is
                    // only logged.
                    if(json.has("info")) {
                        message = json.getString("msg");
                        DialogHelper.showNoticeWithDetail(Strings.getStringById(R.string.str_solicitud_procesada), message);
                    } else {
                        message = json.getString("msg");
                        DialogHelper.showErrorDialog(message);
                    }
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                }
            }

            @Override
            public void onInvalid(JSONObject json)
            {
                if(json == null) {
                    DialogHelper.showConnectionError(null);
                } else {
                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.http_request_bad_response));
                }
            }

            @Override
            public void onResponse(JSONObject json)
            {
                DialogHelper.dismissAlert();
            }
        };

        final HttpTask task = new HttpTask(Recharge.voidPath, params, listener);
        task.execute();
    }

}
