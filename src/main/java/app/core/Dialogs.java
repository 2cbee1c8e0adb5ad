/*
 * Builds and shows the app's modal dialogs, each from a static method that takes the current
 * activity from App.getActivity() and hands the user's answer to another component. Input dialogs
 * turn what was typed into JSON for ServerManager, a server code check, a command number for
 * CommandHandler, or bet amounts for CombinationGenerator. The winner dialog prints a ticket
 * through WinnerTicket or PrizeVoucher. Other dialogs show text, offer notifications, start an
 * update or exit the app. The two bet amounts live in static fields so the second of two chained
 * dialogs can read the first one's value.
 */
package app.core;

import androidx.annotation.NonNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fmlottery.app.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.mikepenz.iconics.IconicsDrawable;

import org.json.JSONException;
import org.json.JSONObject;

import app.lottery.combinations.CombinationGenerator;
import app.server.net.ServerManager;
import app.settings.http.ApkUpdater;
import app.ticket.print.PrinterManager;
import app.ticket.print.PrizeVoucher;
import app.ticket.print.WinnerTicket;
import app.util.LogUtils;

public class Dialogs {
    public static final int DEFAULT_FLAG = 1;
    public static final int REQUEST_CODE = 10101;

    /**
     * Builds the text as HTML so Html.fromHtml renders the version in italics and the product name
     * in bold; the OK button has no listener and only closes the dialog.
     */
    public static void showAbout() {
        String about = "<i>Version " + App.getAppVersion() + "</i><br><br><b>Example Draw Suite</b><br><br>";
        about += "Providing powerful platform and point of sale designed for lottery management.<br>";
        AlertDialog.Builder builder = new AlertDialog.Builder(App.getActivity());
        builder.setMessage(Html.fromHtml(about));
        builder.setPositiveButton(Strings.getStringById(R.string.str_ok), null);
        builder.setTitle(Strings.getStringById(R.string.about_header));
        builder.show();
    }

    /**
     * Shows a winner's ticket number, code and prize from the JSON and offers to print it. The
     * print button's handler is replaced after the dialog is shown, so a tap no longer closes the
     * dialog by default.
     */
    public static void showTicketWinner(final JSONObject ticket) {
        String ticket_number = "";
        String ticket_code = "";
        String ticket_prize = "";
        // The three reads share one try, so the first missing key stops the rest: if "codigo" is
        // absent, both code and prize stay empty even when "premio" is present, and the dialog
        // still opens.
        try {
            ticket_number = ticket.getString("ticket");
            ticket_code = ticket.getString("codigo");
            ticket_prize = ticket.getString("premio");
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(App.getActivity());
        builder.setTitle(Strings.getStringById(R.string.ticket_estatus_ganador));
        // Inflated with no parent because the AlertDialog supplies its own container once setView
        // attaches the view.
        View dialog_prize = App.getActivity().getLayoutInflater().inflate(R.layout.ticket_ganador, null);
        builder.setView(dialog_prize);
        builder.setNegativeButton(Strings.getStringById(R.string.str_close), null);
        // Given a null listener here; the real print handling is attached in onShow.
        builder.setPositiveButton(Strings.getStringById(R.string.str_print), null);
        TextView txt_ticket = dialog_prize.findViewById(R.id.ticket_number);
        TextView txt_code = dialog_prize.findViewById(R.id.ticket_code);
        TextView txt_prize = dialog_prize.findViewById(R.id.premio);
        txt_ticket.setText(ticket_number);
        txt_code.setText(ticket_code);
        txt_prize.setText(ticket_prize);
        final AlertDialog dialog = builder.create();
        // An AlertDialog's buttons exist only once it is shown, so the print handler must be set
        // in this show listener rather than on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button print_btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                print_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (PrinterManager.isConnected()) {
                                // A ticket whose "msg" is "pagado" prints as WinnerTicket; any
                                // other ticket, including one with no "msg" key, prints as
                                // PrizeVoucher.
                                if (ticket.has("msg") && "pagado".equals(ticket.getString("msg"))) {
                                    WinnerTicket wt = new WinnerTicket(ticket);
                                    wt.print();
                                } else {
                                    PrizeVoucher pt = new PrizeVoucher(ticket);
                                    pt.print();
                                }
                                // Dismissal sits inside the connection check, so with no printer
                                // connected the dialog stays open and the tap has no visible
                                // effect.
                                dialog.dismiss();
                            }
                        } catch (JSONException e) {
                            LogUtils.logJsonException(e);
                        }
                    }
                });
                Button close_btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                close_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Collects the current password and the new one twice and sends all three in one
     * APP_CAMBIO_CLAVE query; nothing here compares the new password with its confirmation, the
     * values go out as typed.
     */
    public static void showChangePassword() {
        View view = App.getActivity().getLayoutInflater().inflate(R.layout.cambio_clave, null);
        final EditText current_pass = (EditText) view.findViewById(R.id.clave_actual);
        final EditText new_pass = (EditText) view.findViewById(R.id.clave_nueva);
        final EditText new_pass_confirmation = (EditText) view.findViewById(R.id.clave_nueva_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(App.getActivity());
        builder.setTitle(Strings.getStringById(R.string.cambio_clave_title));
        Drawable icon = new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_key)
                .colorRes(Theme.getThemeColorRes())
                .actionBar();
        builder.setIcon(icon);
        builder.setView(view);
        builder.setPositiveButton(Strings.getStringById(R.string.str_acceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String curr_pass = current_pass.getText().toString();
                String next_pass = new_pass.getText().toString();
                String next_pass_conf = new_pass_confirmation.getText().toString();
                // The query goes out when at least one field has text; only all three empty skips
                // it, so a blank current password with a filled new one is still sent.
                if (!next_pass.isEmpty() || !curr_pass.isEmpty() || !next_pass_conf.isEmpty()) {
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("action", "APP_CAMBIO_CLAVE");
                        jobj.put("clave_actual", curr_pass);
                        jobj.put("clave_nueva", next_pass);
                        jobj.put("clave_nueva_confirm", next_pass_conf);
                        ServerManager.sendQuery(jobj);
                    } catch (JSONException e) {
                        LogUtils.logJsonException(e);
                    }
                }
            }
        }).setNegativeButton(Strings.getStringById(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Asks for the soft keyboard as the dialog opens so typing can start at once; it has to be
        // set on the created dialog's window before show().
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Registers this device with a typed key: inputRangeRes(8, 8, ...) keeps the input at exactly
     * 8 characters, and number input limits it to digits. On acceptance an APP_REGISTER_DEVICE
     * request carrying that key is sent.
     */
    public static void showAddTerminal() {
        new MaterialDialog.Builder(App.getActivity())
                .title(Strings.getStringById(R.string.terminal_modal_add))
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_mobile)
                .colorRes(Theme.getThemeColorRes())
                .actionBar())
                .positiveText(R.string.str_acceptar)
                .negativeText(R.string.str_cancel)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRangeRes(8, 8, Theme.getThemeColorRes())
                .input(R.string.terminal_modal_add_hint, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String aid = input.toString();
                        JSONObject jobj = new JSONObject();
                        try {
                            jobj.put("action", "APP_REGISTER_DEVICE");
                            jobj.put("key", aid);
                            // The configuring message is shown before the request goes out, so it
                            // is already up while the server call is made.
                            DialogHelper.showMessage(Strings.getStringById(R.string.configurando));
                            ServerManager.sendRequest(jobj);
                        } catch (JSONException e) {
                            LogUtils.logJsonException(e);
                        }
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
     * Same pattern as terminal registration but with a 10-character numeric code, which is passed
     * to ServerManager.checkServerCode.
     */
    public static void showServerSettings() {
        new MaterialDialog.Builder(App.getActivity())
                .title(Strings.getStringById(R.string.settings_server))
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_server)
                        .colorRes(Theme.getThemeColorRes())
                        .actionBar())
                .positiveText(R.string.str_acceptar)
                .negativeText(R.string.str_cancel)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRangeRes(10, 10, Theme.getThemeColorRes())
                .input(R.string.str_code, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String code = input.toString();
                        // Skips the check when nothing was typed.
                        if (!code.isEmpty()) {
                            ServerManager.checkServerCode(code);
                        }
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
     * Asks before exiting; only the confirm button has a listener here, which dismisses the alert
     * with its animation and then calls App.killApp().
     */
    public static void confirmExit() {
        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(Strings.getStringById(R.string.str_exit_confirm))
                .setCancelText(Strings.getStringById(R.string.str_cancel))
                .setConfirmText(Strings.getStringById(R.string.str_acceptar))
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog builder) {
                        builder.dismissWithAnimation();
                        App.killApp();
                    }
                }).show();
    }

    /**
     * Reads a numeric code with no title or hint and passes it to CommandHandler.runCommand, so 0
     * reopens this same prompt, 1 and 2 open the terminal and server dialogs, and other numbers
     * show the invalid-command error.
     */
    public static void showCommandPrompt() {
        new MaterialDialog.Builder(App.getActivity())
                .positiveText(R.string.str_acceptar)
                .negativeText(R.string.str_cancel)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(0, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String action = input.toString();
                        // An accepted blank prompt does nothing, since empty text never reaches
                        // parseInt.
                        if (!action.isEmpty()) {
                            CommandHandler.runCommand(Integer.parseInt(action));
                        }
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
     * Offers notification choices as a list; the tapped row's position picks the keyword for
     * App.sendNotify in the order items are added below: row 0 sends "papel", row 1 "perdida", row
     * 2 "llamar".
     */
    public static void showNotifyOptions() {
        MaterialSimpleListAdapter notify_dialog = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int position, MaterialSimpleListItem item) {
                switch (position) {
                    case 0:
                        App.sendNotify("papel");
                        break;
                    case 1:
                        App.sendNotify("perdida");
                        break;
                    case 2:
                        App.sendNotify("llamar");
                        break;
                    case 3:
                        App.sendNotify("urgente");
                        break;
                }
                // Closes the list after any selection, whichever case ran.
                dialog.dismiss();
            }
        });
        // Each item gets the theme color on its icon, a white background and 8dp icon padding; the
        // order of these add calls fixes the positions the callback switches on.
        notify_dialog.add(new MaterialSimpleListItem.Builder(App.getActivity())
                .content(R.string.notify_papel)
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_paper_plane)
                        .colorRes(Theme.getThemeColorRes())
                        .actionBar())
                .backgroundColor(Color.WHITE)
                .iconPaddingDp(8)
                .build());
        notify_dialog.add(new MaterialSimpleListItem.Builder(App.getActivity())
                .content(R.string.notify_perdida)
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill)
                        .colorRes(Theme.getThemeColorRes())
                        .actionBar())
                .backgroundColor(Color.WHITE)
                .iconPaddingDp(8)
                .build());
        notify_dialog.add(new MaterialSimpleListItem.Builder(App.getActivity())
                .content(R.string.notify_llamarme)
                .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_phone)
                        .colorRes(Theme.getThemeColorRes())
                        .actionBar())
                .backgroundColor(Color.WHITE)
                .iconPaddingDp(8)
                .build());
        new MaterialDialog.Builder(App.getActivity())
                .adapter(notify_dialog, null)
                .show();
    }

    public static EditText inputField;
    public static Button actionButton;
    public static boolean pending = false;
    public static JSONObject pendingJson;

    /**
     * Static so the listener of the second dialog, built inside the first dialog's listener, can
     * pass both values on after the first dialog has closed.
     */
    public static int singleBetAmount;
    public static int tripleBetAmount;

    /**
     * Asks for two amounts in turn, first under the monto_pale title and then under
     * monto_tripleta, and passes both to CombinationGenerator.combineAndSave. The second dialog
     * opens only from the first dialog's accept, and saving runs only from the second's accept, so
     * cancelling either one saves nothing.
     */
    public static void showBetAmounts() {
        AlertDialog.Builder builder = new AlertDialog.Builder(App.getActivity());
        builder.setTitle(Strings.getStringById(R.string.monto_pale));
        Drawable icon = new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill)
                .colorRes(Theme.getThemeColorRes())
                .actionBar();
        builder.setIcon(icon);
        final EditText input = new EditText(App.getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton(Strings.getStringById(R.string.str_acceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset before parsing so a blank entry means 0: an empty field gives 0, "25"
                // gives 25. A value past int range, e.g. "3000000000", throws
                // NumberFormatException, shows the orange toast and returns, so the second dialog
                // never opens.
                singleBetAmount = 0;
                if (!input.getText().toString().isEmpty()) {
                    try {
                        singleBetAmount = Integer.parseInt(input.getText().toString());
                    } catch (NumberFormatException e) {
                        DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_error_valor));
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(App.getActivity());
                builder.setTitle(Strings.getStringById(R.string.monto_tripleta));
                Drawable icon = new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill)
                        .colorRes(Theme.getThemeColorRes())
                        .actionBar();
                builder.setIcon(icon);
                // A new EditText for the second dialog; inside this listener it hides the first
                // dialog's input of the same name.
                final EditText input = new EditText(App.getActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(input);
                builder.setPositiveButton(Strings.getStringById(R.string.str_acceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same rule as the first amount: blank means 0, and an unparsable value
                        // shows the toast and returns before combineAndSave, leaving
                        // singleBetAmount as the first dialog set it.
                        tripleBetAmount = 0;
                        if (!input.getText().toString().isEmpty()) {
                            try {
                                tripleBetAmount = Integer.parseInt(input.getText().toString());
                            } catch (NumberFormatException e) {
                                DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_error_valor));
                                return;
                            }
                        }
                        // Reached only after both amounts parsed; two blank fields arrive here as
                        // 0 and 0.
                        CombinationGenerator.combineAndSave(singleBetAmount, tripleBetAmount);
                    }
                }).setNegativeButton(Strings.getStringById(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog tripletaDialog = builder.create();
                Window window = tripletaDialog.getWindow();
                // Set on the created dialog's window before show(), as with the first dialog, so
                // the keyboard opens for the second amount.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                tripletaDialog.show();
            }
        }).setNegativeButton(Strings.getStringById(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Asks whether to update; accepting calls ApkUpdater.connectToServer(), and cancelling only
     * closes the dialog since its listener is empty.
     */
    public static void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(App.getActivity());
        builder.setTitle(Strings.getStringById(R.string.update_title));
        builder.setMessage(Strings.getStringById(R.string.update_detalle));
        Drawable icon = new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_download)
                .colorRes(Theme.getThemeColorRes())
                .actionBar();
        builder.setIcon(icon);
        builder.setPositiveButton(Strings.getStringById(R.string.str_acceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApkUpdater.connectToServer();
            }
        }).setNegativeButton(Strings.getStringById(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Do nothing;
            }
        });
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

}
