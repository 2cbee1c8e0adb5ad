/*
 * Copies the plays of an existing ticket, found by typed number or QR scan. chooseCopySource leads
 * to promptTicketNumber and then showCopyOptions. A plain copy goes through copyTicket, which uses
 * the ticket's stored data from the local database when present and otherwise sends an APP_COPIAR
 * query; a copy to other lotteries always goes to the server with the chosen lottery codes.
 * copyLocalTicket closes a holder activity and navigates home until the "vender" session is
 * active, retrying after a delay, and then replaces the current plays. confirmDuplicateCopy
 * resends a copy request carrying the user's choice for duplicates.
 */
package app.ticket;

import androidx.annotation.NonNull;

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
import app.lottery.client.model.entity.Lottery;
import app.server.net.ServerManager;
import app.util.LogUtils;
import app.util.StringUtils2;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.IconicsDrawable;

import com.fmlottery.app.R;
import com.solrinex.app.activity.HolderActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketCopy {
    public static void promptTicketNumber() {
        // The input takes digits only and accepts exactly 8 characters; the accepted number goes
        // on to showCopyOptions.
        new MaterialDialog.Builder(App.getActivity())
                .title(Strings.getStringById(R.string.ticket_copiar))
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_file).colorRes(Theme.getThemeColorRes()).actionBar())
                .positiveText(R.string.str_acceptar)
                .negativeText(R.string.str_cancel)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRangeRes(8, 8, Theme.getThemeColorRes())
                .input(R.string.str_ticket_no, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        showCopyOptions(input.toString());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Option 0 copies the ticket as it is. Option 1 asks which open lotteries to copy it into.
     */
    public static void showCopyOptions(final String ticket) {
        CharSequence[] options = {
                Strings.getStringById(R.string.str_copy),
                Strings.getStringById(R.string.ticket_copiar_cambiar_loteria)
        };
        MaterialDialog.Builder builder = new MaterialDialog.Builder(App.getActivity())
                .title(R.string.ticket_copiar)
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_file).colorRes(Theme.getThemeColorRes()).actionBar())
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            // A plain copy goes through copyTicket, so locally stored tickets are
                            // copied without a server round trip.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("action", "APP_COPIAR");
                                jsonObject.put("ticket", ticket);
                                copyTicket(jsonObject);
                            } catch (JSONException e) {
                                LogUtils.logJsonException(e);
                            }
                        } else if (which == 1) {
                            // Names and codes are built as parallel lists, so a ticked index in
                            // the name list picks the code at the same index.
                            final List<Lottery> lotteries = LotteryRegistry.getOpenLotteries();
                            final List<String> lotteryNames = new ArrayList<>();
                            final List<String> lotteryCodes = new ArrayList<>();
                            for (Lottery lottery : lotteries) {
                                lotteryNames.add(lottery.getName());
                                lotteryCodes.add(lottery.getCode());
                            }

                            new MaterialDialog.Builder(App.getActivity())
                                    .items(lotteryNames)
                                    .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, Integer[] indexes, CharSequence[] entries) {
                                            // Maps each ticked index back to its lottery code; for
                                            // ticks at 0 and 2 the codes at positions 0 and 2 are
                                            // joined with a comma separator and sent as
                                            // "loterias".
                                            List<String> codes = new ArrayList<>();
                                            for (int i = 0; i < indexes.length; i++) {
                                                codes.add(lotteryCodes.get(indexes[i]));
                                            }

                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("action", "APP_COPIAR");
                                                jsonObject.put("ticket", ticket);
                                                jsonObject.put("loterias", StringUtils2.join(codes, ","));
                                                // This path always goes to the server, even when the
                                                // ticket is stored locally.
                                                ServerManager.sendQuery(jsonObject);
                                            } catch (JSONException e) {
                                                LogUtils.logJsonException(e);
                                            }
                                            return true;
                                        }
                                    })
                                    .positiveText(R.string.str_enviar)
                                    .negativeText(R.string.str_cancel)
                                    .show();
                        }
                    }
                });

        builder.show();
    }

    /**
     * Needs the sale screen ("vender" session) to be showing before it can replace the plays, so
     * it brings the app there and calls itself again after a delay.
     */
    public static void copyLocalTicket(final JSONArray ticketData) {
        Runnable runnable;
        // An open holder activity is finished first, and the app goes home unless it is already in
        // "vender". The retry after 200 ms runs the same checks once the screen has changed.
        if (HolderActivity.isActive()) {
            HolderActivity.finishInstance();
            if (!App.isSessionId("vender")) {
                Navigator.goHomeByRole();
            }

            runnable = new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside runOnUiThread, so it is bound to the main
                    // thread's looper and the retry runs there.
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
            MainScreen.replaceJugadas(ticketData);
        } else {
            // Any other screen: go home, then retry after 500 ms so navigation can finish before
            // the next check.
            Navigator.goHomeByRole();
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
     * The request must carry a "ticket" key. When the key is missing, or the database has no data
     * for that number, the same request object is sent to the server unchanged.
     */
    public static void copyTicket(JSONObject jsonObject) {
        try {
            String number = jsonObject.getString("ticket");
            JSONArray ticketData = DatabaseHelper.getInstance().getTicketData(number);
            // Null means the ticket is not stored locally.
            if (ticketData != null) {
                // The early return keeps a local copy from also being sent to the server.
                copyLocalTicket(ticketData);
                return;
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
        ServerManager.sendQuery(jsonObject);
    }

    /**
     * Position 0 asks for a typed ticket number, position 1 starts the copy scanner; any other
     * position does nothing.
     */
    public static void chooseCopySource() {
        CharSequence[] options = {
                Strings.getStringById(R.string.ticket_numero),
                Strings.getStringById(R.string.ticket_qrcode)
        };
        MaterialDialog.Builder builder = new MaterialDialog.Builder(App.getActivity())
                .title(R.string.ticket_copiar)
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_file).colorRes(Theme.getThemeColorRes()).actionBar())
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            promptTicketNumber();
                        } else if (which == 1) {
                            ScannerLauncher.launchCopyScanner();
                        }
                    }
                });

        builder.show();
    }

    /**
     * Builds a new APP_COPIAR request from the "ticket" and "loterias" values of the given object,
     * adding the chosen option's position (0 to 2) as "actiondup". If either key is missing, the
     * exception is logged and nothing is sent.
     */
    public static void confirmDuplicateCopy(final JSONObject jsonObject) {
        CharSequence[] options = {
                Strings.getStringById(R.string.ticket_modal_copiar_duplicado_op_ignorar),
                Strings.getStringById(R.string.ticket_modal_copiar_duplicado_op_sumar),
                Strings.getStringById(R.string.ticket_modal_copiar_duplicado_op_copiar)
        };
        MaterialDialog.Builder builder = new MaterialDialog.Builder(App.getActivity())
                .title(R.string.ticket_modal_copiar_duplicado_titulo)
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_file).colorRes(Theme.getThemeColorRes()).actionBar())
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("action", "APP_COPIAR");
                            json.put("ticket", jsonObject.getString("ticket"));
                            json.put("loterias", jsonObject.getString("loterias"));
                            json.put("actiondup", which);
                            ServerManager.sendQuery(json);
                        } catch (JSONException e) {
                            LogUtils.logJsonException(e);
                        }
                    }
                });

        builder.show();
    }
}
