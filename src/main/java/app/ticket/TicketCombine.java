/*
 * Walks the user through a chain of dialogs that builds combined bets: numbers typed as pairs, bet
 * types, an amount for each chosen type, open lotteries, then the bets themselves. One JSONObject
 * travels through every step. Each dialog writes its answer into it ("numeros", make_* flags,
 * monto_* amounts, "loterias") and calls goToStep with the next step, or with the same step after
 * a toast to ask again. Step 7 and startCombine need the "vender" session; from elsewhere they
 * navigate home and retry a second later, then fill BetRegistry and refresh MainScreen's list.
 */
package app.ticket;

import androidx.annotation.NonNull;

import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import app.avatar.MainScreen;
import app.core.App;
import app.core.DialogHelper;
import app.core.Navigator;
import app.core.Strings;
import app.core.Theme;
import app.lottery.combinations.BetRegistry;
import app.lottery.combinations.CombinationGenerator;
import app.lottery.combinations.LotteryRegistry;
import app.model.Company;
import app.lottery.client.model.entity.Bet;
import app.lottery.client.model.entity.Lottery;
import app.util.LogUtils;
import app.util.StringUtils2;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.IconicsDrawable;

import com.fmlottery.app.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketCombine {

    /**
     * goHomeThen schedules this after navigating home, so the session check in startCombine runs
     * again.
     */
    public static void restartCombine() {
        startCombine();
    }

    /**
     * Every step change and every retry goes through here, always with the same shared object.
     */
    public static void goToStep(int step, final JSONObject obj) {
        showStep(step, obj);
    }

    /**
     * Called once the bets exist, and also as a retry.
     */
    public static void startCombine() {

        // In the "vender" session it only refreshes MainScreen's list. Otherwise it goes home and
        // calls itself again a second later, repeating the check each time.
        if (App.isSessionId("vender")) {
            MainScreen.refreshList();
        } else {
            goHomeThen(new Runnable() {
                @Override
                public void run() {
                    TicketCombine.restartCombine();
                }
            });
        }
    }

    /** Goes home, then runs this a second later. */
    private static void goHomeThen(final Runnable then) {
        Navigator.goHomeByRole();
        // new Handler() binds to the looper of the thread that creates it, so it is built inside
        // runOnUiThread to post on the main thread.
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The 1000 ms delay gives the screen opened by goHomeThen time to show before then
                // runs.
                new Handler().postDelayed(then, 1000);
            }
        });
    }

    /**
     * Shows the dialog for one step, 0 through 7; any other number does nothing. Steps 2 to 5 call
     * showStep directly to skip a bet type that was not chosen, so several steps can pass without
     * a dialog.
     */
    public static void showStep(int step, JSONObject obj) {
        LogUtils.logWarn("ticketCombinarNumeros paso:" + step);
        List<String> numeros_list;

        switch (step) {
            case 0:
                // Step 0, number entry. alwaysCallInputCallback makes onInput run on every edit,
                // not only on accept, which lets the callback rewrite the field as the user types;
                // the accept itself is handled in onPositive.
                new MaterialDialog
                    .Builder(App.getActivity())
                    .title(Strings.getStringById(R.string.combinar_numeros_numeros))
                    .icon( new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_random).colorRes(Theme.getThemeColorRes()).actionBar() )
                    .positiveText(R.string.str_acceptar)
                    .negativeText(R.string.str_cancel)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .alwaysCallInputCallback()
                    .input(R.string.empty, 0, new MaterialDialog.InputCallback() {
                        // Digits seen on the previous call. setText below fires onInput again;
                        // once the dashes are stripped that text equals lastInput, so the nested
                        // call skips the rewrite and the recursion stops.
                        public String lastInput = "";

                        // Reformats the typed digits as dash-separated pairs
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                            EditText edit = materialDialog.getInputEditText();
                            // Removes the dashes the callback itself inserted, so each call sees
                            // only digits, e.g. "12-345" becomes "12345".
                            final String input = charSequence.toString().replaceAll("[^\\d]", "");

                            if (!input.equals(lastInput)) {
                                lastInput = input;
                                List<String> pares = StringUtils2.splitPairs(input);

                                // At most Company.getMix() pairs are kept. When the split yields
                                // more, only the last pair is removed before the text is written
                                // back.
                                if (pares.size() > Company.getMix()) {
                                    pares.remove(pares.size() - 1);
                                }

                                // Pairs are joined with dashes, e.g. pairs "12" and "34" show as
                                // "12-34".
                                edit.setText( StringUtils2.join(pares, "-") );
                                // Replacing the text moves the cursor; placing it at the end lets
                                // typing continue after the last pair.
                                edit.setSelection( edit.getText().length() );
                            }
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            EditText edit = materialDialog.getInputEditText();
                            // Re-reads the field instead of using lastInput, and strips the dashes
                            // again before splitting and validating.
                            String numeros = edit.getText().toString().replaceAll("[^\\d]", "");
                            List<String> pares = StringUtils2.splitPairs(numeros);

                            // No pairs: a toast, then a new step-0 dialog with the same object, so
                            // the number entry is asked again.
                            if (pares.size() < 1) {
                                DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_error_combinar_empty));
                                goToStep(0, obj);
                                return;
                            }

                            // Every pair must pass CombinationGenerator.isValidText. The first
                            // failing pair is named in the toast and the number entry reopens.
                            for (String par : pares) {
                                if (!CombinationGenerator.isValidText(par)) {
                                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_numero) + " " + par + " " + Strings.getStringById(R.string.str_error_combinar_empty));
                                    goToStep(0, obj);
                                    return;
                                }
                            }
                            try {
                                // Stored as bare digits without dashes; step 7 splits it into
                                // pairs again with splitPairs.
                                obj.put("numeros", numeros);
                            } catch(JSONException ex) {
                                LogUtils.logJsonException(ex);
                            }
                            goToStep(1, obj);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    })
                    .show();
            break;

            case 1:
                // Step 1, bet types. Indices 0 to 3 map to the make_* flags below, so the list
                // order and that mapping must change together.
                new MaterialDialog
                    .Builder(App.getActivity())
                    .items(new CharSequence[] {
                        Strings.getStringById(R.string.quiniela),
                        Strings.getStringById(R.string.pale),
                        Strings.getStringById(R.string.tripleta),
                        Strings.getStringById(R.string.spale)
                    })
                    .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog materialDialog, Integer[] items, CharSequence[] text) {
                            // Nothing chosen reopens this step with a toast and adds no flag.
                            if (items.length < 1) {
                                DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_select_jugada));
                                goToStep(1, obj);
                                return false;
                            }
                            try {
                                // Each chosen type puts its flag with value 1. Later steps only
                                // test has(), so the value is never read, and nothing in this flow
                                // removes a flag.
                                for (int i = 0; i < items.length; i++) {
                                    if (items[i] == 0) {
                                        obj.put("make_quiniela", 1);
                                    } else if (items[i] == 1) {
                                        obj.put("make_pale", 1);
                                    } else if (items[i] == 2) {
                                        obj.put("make_tripleta", 1);
                                    } else if (items[i] == 3) {
                                        obj.put("make_spale", 1);
                                    }
                                }
                            } catch(JSONException ex) {
                                LogUtils.logJsonException(ex);
                            }
                            goToStep(2, obj);
                            return true;
                        }
                    })
                    .positiveText(R.string.str_acceptar)
                    .negativeText(R.string.str_cancel)
                    .show();
            break;

            case 2:
                // Step 2, quiniela amount. When that type was not chosen it moves straight to step
                // 3 without a dialog.
                if (!obj.has("make_quiniela")) {
                    showStep(3, obj);
                    return;
                }
                new MaterialDialog
                    .Builder(App.getActivity())
                    .title(Strings.getStringById(R.string.combinar_numeros_quiniela))
                    .icon( new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill).colorRes(Theme.getThemeColorRes()).actionBar() )
                    .positiveText(R.string.str_acceptar)
                    .negativeText(R.string.str_cancel)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(R.string.symbol_money, 0, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                            int step;
                            String input = charSequence.toString();
                            // An amount rejected by isValidAmount shows a toast and reopens this
                            // same step; an accepted one moves on to step 3.
                            if (!CombinationGenerator.isValidAmount(charSequence.toString())) {
                                DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_error_valor));
                                step = 2;
                            } else {
                                // Only a non-empty input is written, so an accepted blank leaves
                                // monto_quiniela absent.
                                if (!input.isEmpty()) {
                                    try {
                                        // Stored as typed, as a play's amount is. Step 7 reads it
                                        // back with getString.
                                        obj.put("monto_quiniela", input);
                                    } catch(JSONException ex) {
                                        LogUtils.logJsonException(ex);
                                    }
                                }
                                step = 3;
                            }
                            goToStep(step, obj);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    })
                    .show();
            break;

            case 3:
                LogUtils.logTrace( obj.toString() );
                // Step 3, pale amount, skipped without make_pale. It follows the same
                // accept-or-retry rule as step 2.
                if (!obj.has("make_pale")) {
                    showStep(4, obj);
                    return;
                }
                new MaterialDialog
                    .Builder(App.getActivity())
                    .title(Strings.getStringById(R.string.combinar_numeros_pale))
                    .icon( new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill).colorRes(Theme.getThemeColorRes()).actionBar() )
                    .positiveText(R.string.str_acceptar)
                    .negativeText(R.string.str_cancel)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(R.string.symbol_money, 0, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                            int step;
                            String input = charSequence.toString();
                            if (!CombinationGenerator.isValidAmount(charSequence.toString())) {
                                DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_error_valor));
                                step = 3;
                            } else {
                                if (!input.isEmpty()) {
                                    try {
                                        obj.put("monto_pale", input);
                                    } catch(JSONException ex) {
                                        LogUtils.logJsonException(ex);
                                    }
                                }
                                step = 4;
                            }
                            goToStep(step, obj);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    })
                    .show();
            break;

            case 4:
                LogUtils.logTrace( obj.toString() );
                // Step 4, tripleta amount, skipped without make_tripleta.
                if (!obj.has("make_tripleta")) {
                    showStep(5, obj);
                    return;
                }
                new MaterialDialog
                    .Builder(App.getActivity())
                    .title(Strings.getStringById(R.string.combinar_numeros_tripleta))
                    .icon( new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill).colorRes(Theme.getThemeColorRes()).actionBar() )
                    .positiveText(R.string.str_acceptar)
                    .negativeText(R.string.str_cancel)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(R.string.symbol_money, 0, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                            int step;
                            String input = charSequence.toString();
                            if (!CombinationGenerator.isValidAmount(charSequence.toString())) {
                                DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_error_valor));
                                step = 4;
                            } else {
                                if (!input.isEmpty()) {
                                    try {
                                        obj.put("monto_tripleta", input);
                                    } catch(JSONException ex) {
                                        LogUtils.logJsonException(ex);
                                    }
                                }
                                step = 5;
                            }
                            goToStep(step, obj);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    })
                    .show();
            break;

            case 5:
                LogUtils.logTrace( obj.toString() );
                // Step 5, spale amount, skipped without make_spale; on success it goes to the
                // lottery choice.
                if (!obj.has("make_spale")) {
                    showStep(6, obj);
                    return;
                }
                new MaterialDialog
                    .Builder(App.getActivity())
                    .title(Strings.getStringById(R.string.combinar_numeros_spale))
                    .icon( new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill).colorRes(Theme.getThemeColorRes()).actionBar() )
                    .positiveText(R.string.str_acceptar)
                    .negativeText(R.string.str_cancel)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(R.string.symbol_money, 0, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                            int step;
                            String input = charSequence.toString();
                            if (!CombinationGenerator.isValidAmount(charSequence.toString())) {
                                DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_error_valor));
                                step = 5;
                            } else {
                                if (!input.isEmpty()) {
                                    try {
                                        obj.put("monto_spale", input);
                                    } catch(JSONException ex) {
                                        LogUtils.logJsonException(ex);
                                    }
                                }
                                step = 6;
                            }
                            goToStep(step, obj);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    })
                    .show();
            break;

            case 6:
                LogUtils.logTrace( obj.toString() );

                // Names and ids are added together, so a chosen list index is also the index of
                // its lottery id.
                List<String> listNames = new ArrayList();
                final List<String> listIds = new ArrayList();
                List<Lottery> lotteries = LotteryRegistry.getOpenLotteries();

                // getOpenLotteries results are checked again, and only lotteries that are both
                // enabled and open appear.
                for (Lottery lot : lotteries) {
                    if (lot.isEnabled()) {
                        if (lot.isOpen()) {
                            listNames.add(lot.getName());
                            listIds.add(lot.getId());
                        }
                    }
                }
                // With nothing to offer, a warning is shown and the flow ends; obj and its earlier
                // answers are dropped.
                if (listNames.size() == 0) {
                    DialogHelper.showWarning(
                        Strings.getStringById(R.string.loterias_cerradas_title),
                        Strings.getStringById(R.string.loterias_cerradas_text)
                    );
                    return;
                }
                new MaterialDialog
                    .Builder(App.getActivity())
                    .items(listNames)
                    .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog materialDialog, Integer[] integers, CharSequence[] charSequences) {
                            if (integers.length < 1) {
                                DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_select_loteria));
                                goToStep(6, obj);
                                return false;
                            }
                            List<String> loterias = new ArrayList<String>();
                            for (int i = 0; i < integers.length; i++) {
                                // integers holds the chosen positions in listNames, which index
                                // listIds directly.
                                loterias.add( listIds.get(integers[i]) );
                            }
                            try {
                                // Stored as comma-separated ids, e.g. ids "1" and "10" give
                                // "1,10".
                                obj.put("loterias", StringUtils2.join(loterias, ","));
                            } catch(JSONException ex) {
                                LogUtils.logJsonException(ex);
                            }
                            goToStep(7, obj);
                            return true;
                        }
                    })
                    .positiveText(R.string.str_acceptar)
                    .negativeText(R.string.str_cancel)
                    .show();

            break;

            case 7:
                // The sale screen empties the ticket when it opens, so from another screen it is
                // opened first and the bets are built once it shows, as startCombine waits.
                if (!App.isSessionId("vender")) {
                    goHomeThen(new Runnable() {
                        @Override
                        public void run() {
                            // obj is captured, so the answers from earlier steps survive the
                            // navigation and the retry.
                            showStep(7, obj);
                        }
                    });
                    return;
                }
                // Runs only once the sale screen is current, so the bets below go into the
                // registry it shows.
                BetRegistry.initBets();

                String loterias, numeros;
                List<String> loterias_list;

                try {
                    // getString throws JSONException for an absent key, so a missing "loterias" or
                    // "numeros" ends the step at the catch below.
                    loterias = obj.getString("loterias");
                    numeros = obj.getString("numeros");
                    numeros_list = StringUtils2.splitPairs(numeros);
                    // Each id keeps the comma after it: "1,10" gives "1," and "10,".
                    loterias_list = Arrays.asList((loterias + ",").split("(?<=,)"));

                    // Amounts default to empty and are read only for chosen types. All reads come
                    // before the first addBet, so a missing key throws before any bet is added.
                    String monto_quiniela = "", monto_pale = "", monto_tripleta = "", monto_spale = "";
                    if ( obj.has("make_quiniela"))
                        monto_quiniela = obj.getString("monto_quiniela");
                    if ( obj.has("make_pale"))
                        monto_pale = obj.getString("monto_pale");
                    if ( obj.has("make_tripleta"))
                        monto_tripleta = obj.getString("monto_tripleta");
                    if ( obj.has("make_spale"))
                        monto_spale = obj.getString("monto_spale");

                    if ( obj.has("make_quiniela")) {
                        // One bet per single number, each placed on every chosen lottery at once
                        // through the full "loterias" string.
                        List<String> quinielas = CombinationGenerator.combinationsOf(numeros_list, 1);
                        for (String quiniela : quinielas)
                            BetRegistry.addBet(new Bet(quiniela, loterias, monto_quiniela, "QN"));
                    }
                    if ( obj.has("make_pale")) {
                        // Numbers taken two at a time make the pale bets; tripleta below takes
                        // them three at a time. Both use all chosen lotteries.
                        List<String> pale = CombinationGenerator.combinationsOf(numeros_list, 2);
                        for (String p : pale)
                            BetRegistry.addBet(new Bet(p, loterias, monto_pale, "PL"));
                    }
                    if ( obj.has("make_tripleta")) {
                        List<String> tripleta = CombinationGenerator.combinationsOf(numeros_list, 3);
                        for (String tr : tripleta)
                            BetRegistry.addBet(new Bet(tr, loterias, monto_tripleta, "TR"));
                    }

                    if ( obj.has("make_spale")) {
                        // Spale differs: the lotteries are combined in pairs too, and each lottery
                        // pair gets its own bet for every pair of numbers. The count is lottery
                        // pairs times number pairs.
                        List<String> spale = CombinationGenerator.combinationsOf(loterias_list, 2);
                        for (String lot : spale) {
                            // A pair of ids comes joined with their commas, "1,10,"; dropping the
                            // last comma gives "1,10".
                            String lots = lot.substring(0, lot.length() - 1);
                            // Recomputed for each lottery pair from the same list, so every
                            // lottery pair gets the same number pairs.
                            List<String> spale2 = CombinationGenerator.combinationsOf(numeros_list, 2);
                            for (String sp : spale2)
                                BetRegistry.addBet(new Bet(sp, lots, monto_spale, "SP"));
                        }
                    }
                    // Back through startCombine, which in the sale session refreshes MainScreen's
                    // list to show the new bets.
                    startCombine();
                } catch(JSONException ex) {
                    // Logged only; the flow ends without refreshing the list.
                    LogUtils.logJsonException(ex);
                }
            break;
        }
    }

    /**
     * Starts the flow at the number entry with an empty shared object.
     */
    public static void beginCombine() {
        showStep(0, new JSONObject());
    }
}
