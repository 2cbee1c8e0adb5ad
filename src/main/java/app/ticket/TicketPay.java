/*
 * Starts paying a ticket. choosePayMethod lets the user type the ticket number or scan a QR code,
 * and a typed number is sent to the server as an APP_PAGAR query. promptPayCode is a separate step
 * that asks for a 4-digit code for a ticket number supplied by the caller and sends both as
 * APP_PAGAR_CODIGO. Each request is a JSON object passed to ServerManager.sendQuery; a JSON error
 * is only logged and then no query is sent.
 */
package app.ticket;

import androidx.annotation.NonNull;

import android.text.InputType;
import android.view.View;

import app.core.App;
import app.core.ScannerLauncher;
import app.core.Strings;
import app.core.Theme;
import app.server.net.ServerManager;
import app.util.LogUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.IconicsDrawable;

import com.fmlottery.app.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketPay {
    /**
     * Numeric input limited to exactly 8 characters, the same length the copy prompt uses for
     * ticket numbers.
     */
    public static void promptPayTicketNumber() {
        new MaterialDialog.Builder(App.getActivity())
                .title(Strings.getStringById(R.string.ticket_pagar))
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill).colorRes(Theme.getThemeColorRes()).actionBar())
                .positiveText(R.string.str_acceptar)
                .negativeText(R.string.str_cancel)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRangeRes(8, 8, Theme.getThemeColorRes())
                .input(R.string.str_ticket_no, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Sends the typed text as the ticket number; the request only goes out if
                        // every put succeeds.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("action", "APP_PAGAR");
                            jsonObject.put("ticket", input.toString());
                            ServerManager.sendQuery(jsonObject);
                        } catch (JSONException e) {
                            LogUtils.logJsonException(e);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancel only closes the dialog; no request is sent.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The ticket number comes from the caller, and only the code is typed here. The code must be
     * exactly 4 digits.
     */
    public static void promptPayCode(final String ticketNumber) {
        new MaterialDialog.Builder(App.getActivity())
                .title(Strings.getStringById(R.string.str_write_code))
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill).colorRes(Theme.getThemeColorRes()).actionBar())
                .positiveText(R.string.str_acceptar)
                .negativeText(R.string.str_cancel)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRangeRes(4, 4, Theme.getThemeColorRes())
                .input(R.string.str_code, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // The ticket number and code go together in one request, so the server
                            // gets both at once.
                            jsonObject.put("action", "APP_PAGAR_CODIGO");
                            jsonObject.put("ticket", ticketNumber);
                            jsonObject.put("codigo", input.toString());
                            ServerManager.sendQuery(jsonObject);
                        } catch (JSONException e) {
                            LogUtils.logJsonException(e);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancelling sends nothing, so this payment step is dropped.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Position 0 opens the typed-number prompt, position 1 starts the payment scanner; any other
     * position does nothing.
     */
    public static void choosePayMethod() {
        CharSequence[] options = {
                Strings.getStringById(R.string.ticket_numero),
                Strings.getStringById(R.string.ticket_qrcode)
        };
        MaterialDialog.Builder builder = new MaterialDialog.Builder(App.getActivity())
                .title(R.string.ticket_pagar)
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill).colorRes(Theme.getThemeColorRes()).actionBar())
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            promptPayTicketNumber();
                        } else if (which == 1) {
                            ScannerLauncher.launchPayScanner();
                        }
                    }
                });

        builder.show();
    }
}
