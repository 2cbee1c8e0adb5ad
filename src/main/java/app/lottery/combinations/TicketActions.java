/*
 * Builds ticket requests for the server and handles the JSON replies for selling, limit checks,
 * paying and cancelling. sendTicket serializes BetRegistry's bets together with
 * MainScreen.ticketUuid, keeps the request in MainScreen.pendingTicket, and records the send
 * channel in sendType. handleSaveResult later reads sendType to print the ticket or share it as a
 * PDF before starting a new bet list. The result handlers read a success flag and a msg string,
 * show dialogs, and hand UI work to the activity's UI thread. handleCombineResult and
 * handleTicketResult re-post themselves with a delay after navigating, until the sale session is
 * active.
 */
package app.lottery.combinations;

import android.os.Handler;

import app.avatar.MainScreen;
import app.core.App;
import app.core.DatabaseHelper;
import app.core.DialogHelper;
import app.core.Dialogs;
import app.core.Navigator;
import app.core.Preferences;
import app.core.Strings;
import app.server.net.ServerManager;
import app.ticket.print.PrinterManager;
import app.ticket.print.SaleTicket;
import app.ticket.print.TicketPdf;
import app.ticket.TicketCancel;
import app.ticket.TicketContact;
import app.ticket.TicketCopy;
import app.ticket.TicketPay;
import app.model.Seller;
import app.lottery.client.model.entity.Bet;
import app.util.DeviceUtils;
import app.util.LogUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.solrinex.app.activity.HolderActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketActions {

    /**
     * Set at the start of every sendTicket call, even one that stops at a check. handleSaveResult
     * reads it to choose between printing ("printer") and PDF sharing ("whatsapp").
     */
    public static String sendType;
    /**
     * Set only after a sale request has been handed to ServerManager.sendRequest; nothing here
     * resets it.
     */
    public static boolean ticketSent;

    /**
     * Silent pre-check: without bets or a network connection it returns with no message, unlike
     * sendTicket.
     */
    public static void checkTicketLimits() {
        // Check for Combinations
        if (BetRegistry.getBetCount() == 0) {
            return;
        }
        // Requerido conexión a Internet
        boolean conexionInternet = DeviceUtils.isNetworkConnected();
        if (!conexionInternet) {
            return;
        }
        JSONArray itemsArr = new JSONArray();
        // Each bet becomes an object with numero, loteria, valor and jugstr. A bet that fails to
        // serialize is logged and left out, and count is read from the array, so it always matches
        // jugadas.
        for (Bet apuesta : BetRegistry.getBets()) {

            JSONObject bet = new JSONObject();
            try {
                bet.put("numero", apuesta.getNumber());
                bet.put("loteria", apuesta.getLottery());
                bet.put("valor", apuesta.getValue());
                bet.put("jugstr", apuesta.getPlayText());
                itemsArr.put(bet);
            } catch (JSONException ex) {
                LogUtils.logJsonException(ex);
            }

        }
        JSONObject jsondata = new JSONObject();
        try {
            jsondata.put("action", "APP_VENDER_LIMITES_CHECK");
            // Carries the same uuid that the sale request for this bet list would use.
            jsondata.put("uuid", MainScreen.ticketUuid);
            jsondata.put("count", itemsArr.length());
            jsondata.put("jugadas", itemsArr);
            ServerManager.sendRequest(jsondata);
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * Sends the barcode with the cancel action through sendQuery; the reply is handled elsewhere.
     */
    public static void cancelBarcode(String barcode) {
        JSONObject request = new JSONObject();
        try {
            request.put("action", "APP_ANULAR_BARCODE");
            request.put("barcode", barcode);
            ServerManager.sendQuery(request);
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * Shows msg as a plain alert on success and as an error dialog otherwise; a missing field is
     * only logged.
     */
    public static void handleCancelCodeResult(JSONObject result) {
        try {
            boolean success = result.getBoolean("success");
            if (success) {
                DialogHelper.showAlertMessage(result.getString("msg"));
            } else {
                DialogHelper.showErrorDialog(result.getString("msg"));
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * Needs at least one bet, then starts the contact flow through TicketContact.selectNoContact.
     */
    public static void openTicketDialog() {
        if (BetRegistry.getBetCount() == 0) {
            DialogHelper.showOrangeToast(Strings.getStringById(R.string.ticket_sin_jugadas));
            return;
        }
        new TicketContact().selectNoContact();
    }

    public static void payBarcode(String barcode) {
        JSONObject request = new JSONObject();
        try {
            request.put("action", "APP_PAGAR_BARCODE");
            request.put("barcode", barcode);
            ServerManager.sendQuery(request);
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * On success, the ticket value is captured in a final local so the UI-thread runnable can pass
     * it to TicketCancel.showCancelByCode.
     */
    public static void handleCancelResult(JSONObject result) {
        try {
            boolean success = result.getBoolean("success");
            if (success) {
                LogUtils.logTrace("bien");
                final String ticket = result.getString("ticket");
                App.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TicketCancel.showCancelByCode(ticket);
                    }
                });
            } else {
                DialogHelper.showErrorDialog(result.getString("msg"));
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * Shows the empty-ticket toast before sendTicket runs; sendTicket repeats the same check.
     */
    public static void printTicket() {
        if (BetRegistry.getBetCount() == 0) {
            DialogHelper.showOrangeToast(Strings.getStringById(R.string.ticket_sin_jugadas));
            return;
        }

        sendTicket("printer");
    }

    /**
     * Checks run in this order: bets, network, GPS when the seller requires it, then a connected
     * printer for "printer" sends. Each failing check shows a message except the printer one,
     * which returns silently.
     */
    public static void sendTicket(String type) {
        sendType = type;

        if (BetRegistry.getBetCount() == 0) {
            DialogHelper.showOrangeToast(Strings.getStringById(R.string.ticket_sin_jugadas));
            return;
        }
        // Requerido conexión a Internet
        boolean conexionInternet = DeviceUtils.isNetworkConnected();
        if (!conexionInternet) {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.str_error_no_internet));
            return;
        }

        // Requerido GPS
        if (Seller.isGpsEnabled() && (Main.locationService == null || !Main.locationService.hasLocation())) {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.gps_need_enabled));
            return;
        }

        // Requiere Impresora
        if ("printer".equals(sendType)) {
            if (!PrinterManager.isConnected()) {
                return;
            }
        }

        // ================
        // Send Ticket
        // ================
        DialogHelper.showMessage(App.getActivity().getString(R.string.ticket_sending));

        JSONArray itemsArr = new JSONArray();
        for (Bet apuesta : BetRegistry.getBets()) {

            JSONObject bet = new JSONObject();
            try {
                bet.put("numero", apuesta.getNumber());
                bet.put("loteria", apuesta.getLottery());
                bet.put("valor", apuesta.getValue());
                bet.put("jugstr", apuesta.getPlayText());
                itemsArr.put(bet);
            } catch (JSONException ex) {
                LogUtils.logJsonException(ex);
            }

        }
        JSONObject jsondata = new JSONObject();
        try {
            jsondata.put("action", "APP_VENDER");
            jsondata.put("uuid", MainScreen.ticketUuid);
            jsondata.put("count", itemsArr.length());
            jsondata.put("type_venta", sendType);
            // Both "none" and "whatsapp" attach the stored ticket_contact preference, with an
            // empty default; "printer" sends without it.
            if ("none".equals(type)) {
                String phone = Preferences.getString("ticket_contact", "");
                jsondata.put("ticket_contact", phone);
            } else if ("whatsapp".equals(type)) {
                String phone = Preferences.getString("ticket_contact", "");
                jsondata.put("ticket_contact", phone);
            }
            jsondata.put("jugadas", itemsArr);

            // If a pending request already carries this ticket's uuid, that earlier request is
            // kept; otherwise this request becomes the pending ticket.
            if (MainScreen.pendingTicket != null && MainScreen.ticketUuid.equals(MainScreen.pendingTicket.getString("uuid"))) {
            } else {
                MainScreen.pendingTicket = jsondata;
            }

            // Coordinates are added after the pending assignment, but when jsondata was just
            // stored, pendingTicket is that same object, so it also gets lat and lon.
            if (Main.locationService != null && Main.locationService.hasLocation()) {
                jsondata.put("lat", Main.locationService.getLatitude());
                jsondata.put("lon", Main.locationService.getLongitude());
            }
            ServerManager.sendRequest(jsondata);
            ticketSent = true;
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }

        // ================
        // /Send Ticket
        // ================
    }

    /**
     * Only a failed check shows anything; a passing check is silent.
     */
    public static void handleLimitsResult(JSONObject result) {
        LogUtils.logWarn("VentaTicket.checkTicketLimitesResult()");
        try {
            boolean success = result.getBoolean("success");
            if (!success) {
                DialogHelper.showErrorDialog(result.getString("msg"));
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * Unlike openTicketDialog, this does not check for bets before opening the WhatsApp contact
     * flow.
     */
    public static void openSaleDialog() {
        new TicketContact().selectWhatsapp();
    }

    public static void handleCombineResult(final JSONObject result){
        // While the current session is not "vender", this navigates home by role and retries the
        // same result after 1000 ms, repeating until the check passes. The Handler is created
        // inside the UI-thread runnable, so it posts back to that thread.
        if (!App.isSessionId("vender")) {
            Navigator.goHomeByRole();
            App.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new Handler().postDelayed(new Runnable() { public void run() { handleCombineResult(result); }}, 1000);
                }
            });
            return;
        }

        try {
            boolean success = result.getBoolean("success");
            if (success) {
                // Only a successful reply loads its jugadas into MainScreen; a failed one is
                // dropped without a message.
                MainScreen.loadJugadas(result.getJSONArray("jugadas"));
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    public static void handleTicketResult(final JSONObject result) {
        try {
            boolean success = result.getBoolean("success");
            if (success) {
                // Success, traced: if HolderActivity is open, it is finished and the handler
                // re-runs after 200 ms. On that later pass, an active "vender" session replaces
                // the screen's jugadas; otherwise the handler navigates home and re-runs after 500
                // ms.
                if (HolderActivity.isActive()) {
                    HolderActivity.finishInstance();

                    if (!App.isSessionId("vender")) {
                        Navigator.goHomeByRole();
                    }
                    App.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() { public void run() { handleTicketResult(result); }}, 200);
                        }
                    });

                } else {
                    if (App.isSessionId("vender")) {
                        MainScreen.replaceJugadas(result.getJSONArray("jugadas"));
                    } else {
                        Navigator.goHomeByRole();
                        App.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                new Handler().postDelayed(new Runnable() { public void run() { handleTicketResult(result); }}, 500);
                            }
                        });
                    }
                }
            } else {
                // A msg of "duplicados" opens TicketCopy's duplicate confirmation with the whole
                // result instead of an error dialog.
                if (!result.getString("msg").equals("duplicados")) {
                    DialogHelper.showErrorDialog(result.getString("msg"));
                } else {
                    App.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            TicketCopy.confirmDuplicateCopy(result);
                        }
                    });
                }
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    public static void handlePayCodeResult(final JSONObject result) {
        LogUtils.logTrace("Ticket.payCodeResult()");
        // Any alert shown through DialogHelper is dismissed before the outcome is displayed.
        DialogHelper.dismissAlert();
        try {
            boolean success = result.getBoolean("success");
            if (success) {
                App.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Dialogs.showTicketWinner(result);
                    }
                });
            } else {
                // On failure, a msg of "pagado" still opens the winner dialog with the result, as
                // success does.
                if (result.getString("msg").equals("pagado")) {
                    App.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Dialogs.showTicketWinner(result);
                        }
                    });
                } else {
                    DialogHelper.showErrorDialog(result.getString("msg"));
                }
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * Success passes the ticket id to TicketPay.promptPayCode on the UI thread; "pagado" opens the
     * winner dialog, and any other failure shows msg.
     */
    public static void handlePayResult(final JSONObject result) {
        LogUtils.logTrace("Ticket.payResult()");
        try {
            boolean success = result.getBoolean("success");
            if (success) {
                final String ticket = result.getString("ticket");
                App.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TicketPay.promptPayCode(ticket);
                    }
                });
            } else {
                if ("pagado".equals(result.getString("msg"))) {
                    App.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Dialogs.showTicketWinner(result);
                        }
                    });
                } else {
                    DialogHelper.showErrorDialog(result.getString("msg"));
                }
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    public static void handleSaveResult(JSONObject result) {
        try {
            boolean success = result.getBoolean("success");
            if (success) {
                // A sendType other than "printer" or "whatsapp", such as "none", skips both
                // outputs.
                if ("printer".equals(sendType)) {
                    SaleTicket ticket = new SaleTicket(result);
                    ticket.print();
                } else if ("whatsapp".equals(sendType)) {
                    // TicketPdf receives the current bet list before initBets swaps in a new one.
                    // Because initBets replaces the list instead of clearing it, the list handed
                    // to TicketPdf keeps its bets.
                    new TicketPdf(result, BetRegistry.getBets()).sharePdf();
                }

                // Bets are reset before the database write. If data lacks barcode, ticket or
                // jugadas, the exception is logged after the bets are already gone, unless the
                // printed or shared ticket above already failed on it and kept them.
                BetRegistry.initBets();
                MainScreen.refreshList();

                // data must hold barcode, ticket and jugadas as strings; they are stored locally
                // through DatabaseHelper.addTicket.
                String barcode = result.getJSONObject("data").getString("barcode");
                String ticket_num = result.getJSONObject("data").getString("ticket");
                String count_jugadas = result.getJSONObject("data").getString("jugadas");
                DatabaseHelper.getInstance().addTicket(barcode, ticket_num, count_jugadas);
            } else {
                // A failed save drops the pending request, so the next sendTicket stores its own
                // request.
                MainScreen.pendingTicket = null;
                // A ticket_repetido reply must also carry id, which the dialog sends as the
                // barcode to cancel.
                if (result.has("ticket_repetido")) {
                    final String id = result.getString("id");
                    App.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The callback handed to setConfirmClickListener sends APP_ANULAR_BARCODE
                            // for the returned id. The one handed to setCancelClickListener clears the bets in place and refreshes the
                            // plays.
                            new SweetAlertDialog(App.getActivity(), SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(Strings.getStringById(R.string.str_error_ticket_duplicado_title))
                                    .setContentText(Strings.getStringById(R.string.str_error_ticket_duplicado_line1) + "\n"
                                            + Strings.getStringById(R.string.str_error_ticket_duplicado_line2))
                                    .setConfirmText(Strings.getStringById(R.string.str_anular))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            dialog.dismissWithAnimation();
                                            JSONObject request = new JSONObject();
                                            try {
                                                request.put("action", "APP_ANULAR_BARCODE");
                                                request.put("barcode", id);
                                                ServerManager.sendQuery(request);
                                            } catch (JSONException ex) {
                                                LogUtils.logJsonException(ex);
                                            }
                                        }
                                    })
                                    .showCancelButton(true)
                                    .setCancelText(Strings.getStringById(R.string.str_no))
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            dialog.cancel();
                                            BetRegistry.clearBets();
                                            MainScreen.refreshList();
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    // Any other failure shows msg as an error.
                    DialogHelper.showErrorDialog(result.getString("msg"));
                }
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

}
