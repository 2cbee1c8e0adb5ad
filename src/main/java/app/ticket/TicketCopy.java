package app.ticket;

import a.b.h0;

import android.os.Handler;
import android.text.InputType;
import android.view.View;

import app.avatar.MainScreen;
import app.core.App;
import app.core.DatabaseHelper;
import app.core.Navigator;
import app.core.ScannerLauncher;
import app.core.Strings;
import app.core.Theme;
import app.lottery.combinations.LotteryRegistry;
import app.model.lottery.Lottery;
import app.server.net.ServerManager;
import app.util.LogUtils;
import app.util.StringUtils2;

import c.a.a.g_2;

import com.fmlottery.app.R;
import com.solrinex.app.activity.HolderActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketCopy {
    /**
     * Asks for a ticket number, then offers the copy options for it.
     */
    public static void promptTicketNumber() {
        new g_2.e_2(App.getActivity())
                .e(Strings.getStringById(R.string.ticket_copiar))
                .a(new c.m.d.c_2(App.getActivity(), FontAwesome.Icon.faw_file).k(Theme.getThemeColorRes()).a())
                .O(R.string.str_acceptar)
                .G(R.string.str_cancel)
                .r(InputType.TYPE_CLASS_NUMBER)
                .b(8, 8, Theme.getThemeColorRes())
                .a(R.string.str_ticket_no, 0, new g_2.h() {
                    @Override
                    public void a(g_2 dialog, CharSequence input) {
                        showCopyOptions(input.toString());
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
     * Option 0 copies the ticket as it was, trying local data first. Option 1 lets the user pick
     * open lotteries and always queries the server.
     */
    public static void showCopyOptions(final String ticket) {
        CharSequence[] options = {
                Strings.getStringById(R.string.str_copy),
                Strings.getStringById(R.string.ticket_copiar_cambiar_loteria)
        };
        g_2.e_2 builder = new g_2.e_2(App.getActivity())
                .P(R.string.ticket_copiar)
                .a(new c.m.d.c_2(App.getActivity(), FontAwesome.Icon.faw_file).k(Theme.getThemeColorRes()).a())
                .a(options)
                .a(new g_2.i() {
                    @Override
                    public void a(g_2 dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("action", "APP_COPIAR");
                                jsonObject.put("ticket", ticket);
                                copyTicket(jsonObject);
                            } catch (JSONException e) {
                                LogUtils.logJsonException(e);
                            }
                        } else if (which == 1) {
                            final List<Lottery> lotteries = LotteryRegistry.getOpenLotteries();
                            final List<String> lotteryNames = new ArrayList<>();
                            // Names and codes are filled in the same loop, so an index chosen in
                            // the name list maps to the same index here.
                            final List<String> lotteryCodes = new ArrayList<>();
                            for (Lottery lottery : lotteries) {
                                lotteryNames.add(lottery.getName());
                                lotteryCodes.add(lottery.getCode());
                            }

                            new g_2.e_2(App.getActivity())
                                    .a(lotteryNames)
                                    .a(null, new g_2.j() {
                                        @Override
                                        public boolean a(g_2 dialog, Integer[] indexes, CharSequence[] entries) {
                                            List<String> codes = new ArrayList<>();
                                            for (int i = 0; i < indexes.length; i++) {
                                                codes.add(lotteryCodes.get(indexes[i]));
                                            }

                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("action", "APP_COPIAR");
                                                jsonObject.put("ticket", ticket);
                                                // Example: picking lotteries with codes "A" and "B"
                                                // sends "A,B", and picking none sends an empty
                                                // string.
                                                jsonObject.put("loterias", StringUtils2.join(codes, ","));
                                                ServerManager.sendQuery(jsonObject);
                                            } catch (JSONException e) {
                                                LogUtils.logJsonException(e);
                                            }
                                            return true;
                                        }
                                    })
                                    .O(R.string.str_enviar)
                                    .G(R.string.str_cancel)
                                    .i();
                        }
                    }
                });

        builder.i();
    }

    /**
     * Shows a locally stored ticket on the "vender" screen. While the holder activity is open or
     * another session is current, it closes or navigates away. It then calls itself again after a
     * delay, until the holder is closed and the session is "vender".
     */
    public static void copyLocalTicket(final JSONArray ticketData) {
        Runnable runnable;
        if (HolderActivity.isActive()) {
            HolderActivity.finishInstance();
            if (!App.isSessionId("vender")) {
                Navigator.goHomeByRole();
            }

            runnable = new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside a runnable on the UI thread, so it binds to
                    // the main looper and the retry runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            copyLocalTicket(ticketData);
                        }
                    }, 200);
                }
            };
            App.getActivity().runOnUiThread(runnable);
        } else if (App.isSessionId("vender")) {
            MainScreen.showLocalTickets(ticketData);
        } else {
            Navigator.goHomeByRole();
            // Navigating home gets a longer wait before the retry (500 ms) than finishing the
            // holder does (200 ms).
            runnable = new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            copyLocalTicket(ticketData);
                        }
                    }, 500);
                }
            };
            App.getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Checks the local database first. A missing "ticket" key or no stored data falls through to a
     * server query with the same object.
     */
    public static void copyTicket(JSONObject jsonObject) {
        try {
            String number = jsonObject.getString("ticket");
            JSONArray ticketData = DatabaseHelper.getInstance().getTicketData(number);
            if (ticketData != null) {
                copyLocalTicket(ticketData);
                return;
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
        ServerManager.sendQuery(jsonObject);
    }

    /**
     * Option 0 types a number, and option 1 opens the alternate scanner, unlike payment, which
     * uses the default one.
     */
    public static void chooseCopySource() {
        CharSequence[] options = {
                Strings.getStringById(R.string.ticket_numero),
                Strings.getStringById(R.string.ticket_qrcode)
        };
        g_2.e_2 builder = new g_2.e_2(App.getActivity())
                .P(R.string.ticket_copiar)
                .a(new c.m.d.c_2(App.getActivity(), FontAwesome.Icon.faw_file).k(Theme.getThemeColorRes()).a())
                .a(options)
                .a(new g_2.i() {
                    @Override
                    public void a(g_2 dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            promptTicketNumber();
                        } else if (which == 1) {
                            ScannerLauncher.launchAlternateScanner();
                        }
                    }
                });

        builder.i();
    }

    /**
     * Asks how to handle a copy reported as duplicate. jsonObject must carry "ticket" and
     * "loterias", and if either is missing the exception is logged and nothing is sent.
     */
    public static void confirmDuplicateCopy(final JSONObject jsonObject) {
        CharSequence[] options = {
                Strings.getStringById(R.string.ticket_modal_copiar_duplicado_op_ignorar),
                Strings.getStringById(R.string.ticket_modal_copiar_duplicado_op_sumar),
                Strings.getStringById(R.string.ticket_modal_copiar_duplicado_op_copiar)
        };
        g_2.e_2 builder = new g_2.e_2(App.getActivity())
                .P(R.string.ticket_modal_copiar_duplicado_titulo)
                .a(new c.m.d.c_2(App.getActivity(), FontAwesome.Icon.faw_file).k(Theme.getThemeColorRes()).a())
                .a(options)
                .a(new g_2.i() {
                    @Override
                    public void a(g_2 dialog, View view, int which, CharSequence text) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("action", "APP_COPIAR");
                            json.put("ticket", jsonObject.getString("ticket"));
                            json.put("loterias", jsonObject.getString("loterias"));
                            // Sends the tapped option's position (0, 1 or 2), so reordering the
                            // options array changes what each label sends.
                            json.put("actiondup", which);
                            ServerManager.sendQuery(json);
                        } catch (JSONException e) {
                            LogUtils.logJsonException(e);
                        }
                    }
                });

        builder.i();
    }
}
