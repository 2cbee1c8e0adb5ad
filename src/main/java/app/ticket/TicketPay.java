package app.ticket;

import a.b.h0;

import android.text.InputType;
import android.view.View;

import app.core.App;
import app.core.ScannerLauncher;
import app.core.Strings;
import app.core.Theme;
import app.server.net.ServerManager;
import app.util.LogUtils;

import c.a.a.g_2;

import com.fmlottery.app.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketPay {
    /**
     * Sends the typed number unchanged with APP_PAGAR. Nothing checks it here beyond the numeric
     * input type.
     */
    public static void promptPayTicketNumber() {
        new g_2.e_2(App.getActivity())
                .e(Strings.getStringById(R.string.ticket_pagar))
                .a(new c.m.d.c_2(App.getActivity(), FontAwesome.Icon.faw_money_bill).k(Theme.getThemeColorRes()).a())
                .O(R.string.str_acceptar)
                .G(R.string.str_cancel)
                .r(InputType.TYPE_CLASS_NUMBER)
                .b(8, 8, Theme.getThemeColorRes())
                .a(R.string.str_ticket_no, 0, new g_2.h() {
                    @Override
                    public void a(g_2 dialog, CharSequence input) {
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
                .b(new g_2.n() {
                    @Override
                    public void a(@h0 g_2 dialog, @h0 c.a.a.c_2 which) {
                        dialog.dismiss();
                    }
                })
                .i();
    }

    /**
     * Sends a typed code together with the given ticket number in one APP_PAGAR_CODIGO query. The
     * code is not validated here.
     */
    public static void promptPayCode(final String ticketNumber) {
        new g_2.e_2(App.getActivity())
                .e(Strings.getStringById(R.string.str_write_code))
                .a(new c.m.d.c_2(App.getActivity(), FontAwesome.Icon.faw_money_bill).k(Theme.getThemeColorRes()).a())
                .O(R.string.str_acceptar)
                .G(R.string.str_cancel)
                .r(InputType.TYPE_CLASS_NUMBER)
                .b(4, 4, Theme.getThemeColorRes())
                .a(R.string.str_code, 0, new g_2.h() {
                    @Override
                    public void a(g_2 dialog, CharSequence input) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("action", "APP_PAGAR_CODIGO");
                            jsonObject.put("ticket", ticketNumber);
                            jsonObject.put("codigo", input.toString());
                            ServerManager.sendQuery(jsonObject);
                        } catch (JSONException e) {
                            LogUtils.logJsonException(e);
                        }
                    }
                })
                .b(new g_2.n() {
                    @Override
                    public void a(@h0 g_2 dialog, @h0 c.a.a.c_2 which) {
                        dialog.dismiss();
                    }
                })
                .i();
    }

    /**
     * Option 0 types the ticket number, and option 1 opens the default scanner.
     */
    public static void choosePayMethod() {
        CharSequence[] options = {
                Strings.getStringById(R.string.ticket_numero),
                Strings.getStringById(R.string.ticket_qrcode)
        };
        g_2.e_2 builder = new g_2.e_2(App.getActivity())
                .P(R.string.ticket_pagar)
                .a(new c.m.d.c_2(App.getActivity(), FontAwesome.Icon.faw_money_bill).k(Theme.getThemeColorRes()).a())
                .a(options)
                .a(new g_2.i() {
                    @Override
                    public void a(g_2 dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            promptPayTicketNumber();
                        } else if (which == 1) {
                            ScannerLauncher.launchDefaultScanner();
                        }
                    }
                });

        builder.i();
    }
}
