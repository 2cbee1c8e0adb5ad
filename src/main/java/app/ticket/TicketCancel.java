/*
 * Shows the dialogs that send the server its APP_ANULAR and APP_ANULAR_CODIGO requests. A chooser
 * leads either to a dialog that takes an eight-digit ticket number or to ScannerLauncher's cancel
 * scanner. A separate dialog takes a four-digit code for a ticket the caller passes in. Each input
 * dialog builds a JSON request whose "action" names the operation, adds the typed digits as
 * strings and hands it to ServerManager.sendQuery. A JSONException is only logged, so the user
 * sees no error from these dialogs.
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
import com.mikepenz.foundation_icons_typeface_library.FoundationIcons;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketCancel {
    /**
     * Numeric input dialog whose input range of 8 to 8 accepts only an entry exactly eight
     * characters long, marking other lengths in the theme color. The typed text becomes the
     * request's "ticket" value.
     */
    public static void showCancelByNumber() {
        new MaterialDialog
            .Builder(App.getActivity())
            .title(Strings.getStringById(R.string.ticket_modal_anular))
            .icon( new IconicsDrawable(App.getActivity(), FoundationIcons.Icon.fou_page_delete).colorRes(Theme.getThemeColorRes()).actionBar() )
            .positiveText(R.string.str_acceptar)
            .negativeText(R.string.str_cancel)
            .inputType(InputType.TYPE_CLASS_NUMBER)
            .inputRangeRes(8, 8, Theme.getThemeColorRes())
            .input(R.string.str_ticket_no, 0, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                    // A new request is built on each confirmation, e.g.
                    // {"action":"APP_ANULAR","ticket":"00012345"}. The number is kept as a string,
                    // so leading zeros survive.
                    JSONObject request = new JSONObject();

                    try {
                        request.put("action", "APP_ANULAR");
                        request.put("ticket", charSequence.toString());
                        ServerManager.sendQuery(request);
                    } catch (JSONException ex) {
                        // Logged and swallowed; no query goes out when building fails.
                        LogUtils.logJsonException(ex);
                    }
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Same flow as showCancelByNumber, but the ticket comes from the caller and the user types a
     * four-digit code. The request carries both the captured ticket and the code.
     */
    public static void showCancelByCode(final String ticket) {
        new MaterialDialog
            .Builder(App.getActivity())
            .title(Strings.getStringById(R.string.str_write_code))
            .icon( new IconicsDrawable(App.getActivity(), FoundationIcons.Icon.fou_page_delete).colorRes(Theme.getThemeColorRes()).actionBar() )
            .positiveText(R.string.str_acceptar)
            .negativeText(R.string.str_cancel)
            .inputType(InputType.TYPE_CLASS_NUMBER)
            .inputRangeRes(4, 4, Theme.getThemeColorRes())
            .input(R.string.str_code, 0, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                    JSONObject request = new JSONObject();

                    try {
                        // Both the ticket and the code are sent as strings, under "ticket" and
                        // "codigo".
                        request.put("action", "APP_ANULAR_CODIGO");
                        request.put("ticket", ticket);
                        request.put("codigo", charSequence.toString());
                        ServerManager.sendQuery(request);
                    } catch (JSONException ex) {
                        LogUtils.logJsonException(ex);
                    }
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            })
            .show();
    }

    /**
     * A plain list of two choices. The item order fixes the positions tested in the callback
     * below, so reordering the items must be mirrored there.
     */
    public static void showCancelOptions() {

        CharSequence items[] = {
                Strings.getStringById(R.string.ticket_numero),
                Strings.getStringById(R.string.ticket_qrcode),
        };

        new MaterialDialog
            .Builder(App.getActivity())
            .title(R.string.ticket_anular)
            .icon( new IconicsDrawable(App.getActivity(), FoundationIcons.Icon.fou_page_delete).colorRes(Theme.getThemeColorRes()).actionBar() )
            .items(items)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence text) {
                    // Position 0 opens the ticket-number dialog and 1 starts the scanner. Any
                    // other position does nothing.
                    if (position == 0) {
                        showCancelByNumber();
                    } else if (position == 1) {
                        ScannerLauncher.launchCancelScanner();
                    }
                }
            })
            .show();
    }
}
