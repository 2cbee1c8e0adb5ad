/*
 * Runs the sales screen where bets are typed into a ticket: a number, one or more lottery aliases
 * and an amount are entered through a custom keyboard, and submitJugada turns them into a play
 * code and stores the bet in BetRegistry, the shared store that the list adapter, the total label
 * and the menu icons all read. Plays that can mean more than one thing open a choice dialog whose
 * click handler sets a flag and calls submitJugada again. Static fields let other code reload bets
 * and refresh the list without holding this fragment. Lifecycle order matters: onCreateView sets
 * mainLayout, onActivityCreated wires the views, and onCreateOptionsMenu stores the menu that
 * updateTotal later changes.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.IconicsDrawable;

import app.core.App;
import app.core.Dialogs;
import app.core.DialogHelper;
import app.core.Strings;
import app.core.Theme;
import app.lottery.combinations.BetRegistry;
import app.lottery.combinations.CombinationGenerator;
import app.lottery.combinations.KeyboardController;
import app.lottery.combinations.LotteryRegistry;
import app.lottery.combinations.TicketActions;
import app.recharge.Recharge;
import app.model.Company;
import app.model.Seller;
import app.lottery.client.model.entity.Bet;
import app.lottery.client.model.entity.Lottery;
import app.util.DeviceUtils;
import app.util.LogUtils;
import app.util.StringUtils2;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the bet entry form and the ticket's bet list; most UI references are static so
 * class-level helpers such as refreshList and updateTotal can reach them.
 */
public class MainScreen extends Fragment
{
    /**
     * Set in onActivityCreated; static methods use it to build dialogs and to post work to the UI
     * thread, so they depend on that method having run first.
     */
    public static Activity activity;

    /**
     * Inputs for the bet number, the space-separated lottery aliases and the amount; all three are
     * registered with the custom keyboard.
     */
    public EditText  numeroInput;
    public EditText  loteriaInput;
    public EditText  valorInput;

    /**
     * Custom on-screen keyboard shared by the three inputs and given this fragment as a
     * collaborator.
     */
    public static KeyboardController keyboard;

    /**
     * Bet chosen from the list for editing; submitJugada changes this object in place while
     * isEditing is true instead of adding a new bet.
     */
    public Bet editingJugada;
    public Boolean isEditing = false;

    /**
     * Pale setting read from PlaySettingsFragment on each four-digit submission: 3 always gives
     * special pale, 2 always gives regular pale, 1 reuses paleChoice.
     */
    public int     paleMode   = 0;
    /**
     * Remembered pale choice for mode 1: 0 means none yet, so the dialog is shown, 1 means regular
     * pale and 2 means special pale.
     */
    public int     paleChoice = 0;
    public boolean paleChosen = false;
    public boolean paleSpecial = false;
    /**
     * Cash3 dialog result: chosen is true once the user has answered, straight and complete follow
     * from the picked row, and both false means box.
     */
    public boolean cash3Chosen=false;
    public boolean cash3Straight=false;
    public boolean cash3Complete=false;
    /**
     * Row picked in the front/back dialog for two-digit pick plays, 0 to 3, mapped to 3F, 3B, 4F
     * or 4B.
     */
    public boolean pick3Chosen=false;
    public int pick3Position = 0;
    public boolean play4Chosen=false;
    public boolean play4Straight=false;
    public boolean play4Complete=false;
    public boolean mariageChosen=false;
    public boolean mariageSelected=false;
    /**
     * Guard that keeps the lottery picker from opening twice; cleared when the picker closes or
     * cannot open.
     */
    public boolean isOpenModalElegirLoteria = false;
    /**
     * True for 500 ms after the lottery field takes focus, set and cleared by onLoteriaHasFocus.
     */
    public boolean focusFromTouch = false;
    /**
     * Set by the long-press dialog on the amount field; while true, resetForm keeps the amount
     * after each bet.
     */
    public static  boolean montoLocked;
    public static  boolean loteriaLocked;

    public ListView jugadasList;
    public static  TextView  totalText;
    /**
     * Created in onActivityCreated; it reads BetRegistry directly, so it only needs
     * notifyDataSetChanged after the registry changes.
     */
    public static  JugadasAdapter adapter;

    public static JSONObject pendingTicket;
    public static String     ticketUuid;
    /**
     * Time string from the most recent list refresh or setup.
     */
    public static String     lastRefresh;
    /**
     * Root layout inflated in onCreateView; onActivityCreated looks up every view inside it.
     */
    public static LinearLayout mainLayout;

    /**
     * Sends combined bets to CombinationGenerator and plain bets straight to the registry.
     */
    private void addJugada(Bet jugada)
    {
        if (jugada.isCombined())
        {
            CombinationGenerator.saveCombinedBet(jugada);
        }
        else
        {
            BetRegistry.addBet(jugada);
        }
    }

    /**
     * Appends bets from JSON to the current ticket. A malformed entry stops the loop: bets added
     * before it stay in the registry, and the list is refreshed to show them.
     */
    public static void loadJugadas(final JSONArray jugadas)
    {
        try
        {
            for( int i = 0; i < jugadas.length(); i++)
            {
                JSONObject jug = jugadas.getJSONObject(i);
                Bet jugada = new Bet(jug.getString("numero"), jug.getString("loteria"), jug.getString("valor"), jug.getString("jugstr"));
                BetRegistry.addBet(jugada);
            }
            refreshList();
        }
        catch (JSONException e)
        {
            LogUtils.logJsonException(e);
            refreshList();
        }
    }

    /**
     * Same parsing as loadJugadas, but the registry is reset first, so the ticket ends up holding
     * only the entries parsed before any malformed one.
     */
    public static void replaceJugadas(final JSONArray jugadas)
    {
        try
        {
            // Done before parsing, so a JSONException partway through still leaves the old bets
            // gone.
            BetRegistry.initBets();

            for( int i = 0; i < jugadas.length(); i++)
            {
                JSONObject jug = jugadas.getJSONObject(i);
                Bet jugada = new Bet(jug.getString("numero"), jug.getString("loteria"), jug.getString("valor"), jug.getString("jugstr"));
                BetRegistry.addBet(jugada);
            }
            refreshList();
        }
        catch (JSONException e)
        {
            LogUtils.logJsonException(e);
            refreshList();
        }
    }

    /**
     * Posts the refresh to the UI thread, so it can be called from background work; needs activity
     * and adapter already set by onActivityCreated.
     */
    public static void refreshList()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateTotal();
                adapter.notifyDataSetChanged();
                lastRefresh = DeviceUtils.currentTimeString();
            }
        });
    }

    /**
     * Clears the form after a bet is stored and clears every dialog flag so the next ambiguous bet
     * asks again; cash3Complete and play4Complete need no reset because their dialog sets them
     * whenever the chosen flag is false.
     */
    private void resetForm()
    {
        updateTotal();

        numeroInput.setText("");

        // A locked amount stays so the same stake can be applied to several numbers in a row.
        if (!montoLocked) {
            valorInput.setText("");
        }
        
        numeroInput.requestFocus();

        isEditing = false;
        paleChosen = false;
        paleSpecial = false;
        pick3Chosen = false;

        cash3Chosen = false;
        cash3Straight = false;
        
        play4Chosen = false;
        play4Straight = false;

        mariageChosen = false;
        mariageSelected = false;
    }

    /**
     * Shows only the ticket actions the company and seller allow; does nothing before the menu has
     * been created.
     */
    public static void updateOptionIcons()
    {
        LogUtils.logWarn("VentaFragment.setOptionsIcons()");

        Menu menu = Main.sideMenu;
        if( menu == null )
            return;

        // All four icons are hidden first, so an option turned off since the last call also
        // disappears.
        menu.findItem(R.id.icon_print).setVisible(false);
        menu.findItem(R.id.icon_whatsapp).setVisible(false);
        menu.findItem(R.id.icon_none).setVisible(false);
        menu.findItem(R.id.icon_recarga).setVisible(false);

        if (Company.isPrinterEnabled())
            menu.findItem(R.id.icon_print).setVisible(true);

        if (Company.usesWhatsappTicket())
            menu.findItem(R.id.icon_whatsapp).setVisible(true);

        if (Company.usesNoTicket())
            menu.findItem(R.id.icon_none).setVisible(true);

        if (Seller.isRechargesEnabled())
            menu.findItem(R.id.icon_recarga).setVisible(true);
    }

    /**
     * Writes the ticket total and toggles the combine icon; relies on Main.sideMenu being set by
     * onCreateOptionsMenu.
     */
    public static void updateTotal()
    {
        totalText.setText("$"+BetRegistry.getTotalValue());

        // Combine needs more than two bets, all on one lottery: three bets on a single lottery
        // show the icon, while two bets, or three bets across two lotteries, hide it.
        if (BetRegistry.getBetCount() > 2 && BetRegistry.countDistinctLotteries() == 1)
        {
            Main.sideMenu.findItem(R.id.icon_combine).setVisible(true);
        }
        else
        {
            Main.sideMenu.findItem(R.id.icon_combine).setVisible(false);
        }
    }

    /**
     * Checks the form, works out the play code from the lottery type and digit count, then adds,
     * merges or edits a bet. When a play is ambiguous it shows a dialog and returns; the dialog
     * handler sets a flag and calls this method again, which now takes the chosen branch.
     */
    public void submitJugada()
    {
        String numero = numeroInput.getText().toString();
        // Dots only group digits on entry, so "12.34" is checked as "1234".
        String numeroStr = numero.replace(".", "");
        String loteria = loteriaInput.getText().toString();
        String valor = valorInput.getText().toString();
        String jugstr = "";

        // Lotteries are checked before the number and amount; a closed lottery returns without an
        // error dialog here.
        if (!CombinationGenerator.allLotteriesExist(loteria))
        {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_loteria));
            return;
        }

        if (!CombinationGenerator.allLotteriesOpen(loteria)) {
           return;
        }

        // Picks the single lottery whose type decides which play codes apply below.
        Lottery lot = LotteryRegistry.findLotteryByInput(loteria);

        if (!CombinationGenerator.isValidNumber(numeroStr, loteria))
        {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_numero));
            numeroInput.requestFocus();
            return;
        }
        if (!CombinationGenerator.isValidAmount(valor))
        {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_valor));
            valorInput.requestFocus();
            return;
        }

        // Pick lotteries: two digits need a front/back choice, three digits are Cash3 and Play4
        // numbers are Play4; anything else is rejected.
        if (lot.hasPickPlays())
        {
            if(CombinationGenerator.isTwoDigitsStrict(numeroStr))
            {
                if (!pick3Chosen)
                {
                    CharSequence[] options = new CharSequence[4];
                    options[0] = Strings.getStringById(R.string.frontback_pick3_front);
                    options[1] = Strings.getStringById(R.string.frontback_pick3_back);
                    options[2] = Strings.getStringById(R.string.frontback_pick4_front);
                    options[3] = Strings.getStringById(R.string.frontback_pick4_back);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setItems(options, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog1, int which)
                        {
                            // Storing the row before calling submitJugada again makes the second
                            // pass skip the dialog and reach the else branch.
                            pick3Chosen = true;
                            pick3Position = which;
                            submitJugada();
                        }
                    });
                    dialog.show();
                    return;
                }
                else
                {
                    // Row order matches the options array: 0 gives 3F, 1 gives 3B, 2 gives 4F and
                    // 3 gives 4B.
                    if(pick3Position == 0) jugstr = "3F";
                    if(pick3Position == 1) jugstr = "3B";
                    if(pick3Position == 2) jugstr = "4F";
                    if(pick3Position == 3) jugstr = "4B";
                   
                    if (jugstr.equals(""))
                    {
                        //notificar se debe de seleccionar el tipo de combinación
                        DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_numero));
                        numeroInput.requestFocus();
                        return;
                    }
                }
            }
            else if (CombinationGenerator.isThreeDigits(numeroStr))
            {
               // Box, straight or complete straight for a three-digit number; the choice lasts
               // until resetForm.
               if (!cash3Chosen)
               {
                   CharSequence[] options = new CharSequence[3];
                   options[0] = Strings.getStringById(R.string.cash3_box);
                   options[1] = Strings.getStringById(R.string.cash3_straight);
                   options[2] = Strings.getStringById(R.string.cash3_st_comopleto);
                   
                   AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                   dialog.setItems(options, new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog1, int which)
                       {
                           cash3Chosen = true;
                           // Row 1 sets straight, row 2 sets complete, row 0 leaves both false,
                           // which the else branch below turns into CB.
                           cash3Straight = (which==1);
                           cash3Complete = (which==2);
                           submitJugada();
                       }
                   });
                    dialog.show();
                    return;
                }
                else
                {
                    if (cash3Straight)
                        jugstr = "CS";
                    else if (cash3Complete)
                    {
                        // A complete straight is stored as bets generated by CombinationGenerator
                        // with code CS and the form is cleared, so the checks and single-bet
                        // storage further down are not reached for this case.
                        CombinationGenerator.saveCombinedBets(numeroStr, valor, loteria, "CS");
                        resetForm();
                        return;
                    }
                    else
                        jugstr = "CB";
                }
            }
            else if (CombinationGenerator.isPlay4Number(numeroStr))
            {
               // Same three-way choice as Cash3, producing PB, PS, or generated PS bets for a
               // complete straight.
               if (!play4Chosen)
               {
                   CharSequence[] options = new CharSequence[3];
                   options[0] = Strings.getStringById(R.string.play4_box);
                   options[1] = Strings.getStringById(R.string.play4_straight);
                   options[2] = Strings.getStringById(R.string.play4_st_completo);

                   AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                   dialog.setItems(options, new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog1, int which)
                       {
                           play4Chosen = true;
                           play4Straight = (which==1);
                           play4Complete = (which==2);
                           submitJugada();
                       }
                   });
                    dialog.show();
                    return;
                }
                else
                {
                    // Row 1 gives PS, row 2 generates bets, row 0 gives PB.
                    if (play4Straight)
                        jugstr = "PS";
                    else if (play4Complete)
                    {
                        CombinationGenerator.saveCombinedBets(numeroStr, valor, loteria, "PS");
                        resetForm();
                        return;
                    }
                    else
                        jugstr = "PB";
                }
            }
            else
            {
                DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_numero));
                numeroInput.requestFocus();
                return;
            }
        }
        else if (lot.hasLotoPlays())
        {
            // Loto lotteries: a number that passes the loose four-digit test asks marriage or
            // loto4 first, so the later isFourDigits branch only sees numbers that test rejects;
            // two digits give BO, then L3, L5 and L6 by length.
            if (CombinationGenerator.isFourDigitsLoose(numeroStr))
            {
                if (!mariageChosen)
                {
                    CharSequence[] options = new CharSequence[2];
                    options[0] = Strings.getStringById(R.string.mariage);
                    options[1] = Strings.getStringById(R.string.loto4);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mariageChosen = true;
                            mariageSelected = which == 0;
                            submitJugada();
                        }
                    });
                    dialog.show();
                    return;
                }
                else
                {
                    // Row 0 of the dialog chose marriage (MA); row 1 chose loto4 (L4).
                    if (mariageSelected)
                        jugstr = "MA";
                    else
                        jugstr = "L4";
                }
            }
            else if (CombinationGenerator.isTwoDigits(numeroStr))
            {
                jugstr = "BO";
            }
            else if (CombinationGenerator.isThreeDigitsStrict(numeroStr))
            {
                jugstr = "L3";
            }
            else if (CombinationGenerator.isFourDigits(numeroStr))
            {
                jugstr = "L4";
            }
            else if (CombinationGenerator.isFiveDigits(numeroStr))
            {
                jugstr = "L5";
            }
            else if (CombinationGenerator.isSixDigits(numeroStr))
            {
                jugstr = "L6";
            }
            else
            {
                // A number length that matches no loto play is rejected here.
                DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_jugada));
                return;
            }
        }
        else if (lot.hasPalePlays())
        {
            // Two digits are a quiniela, four a pale and six a tripleta, as isValidNumber checks.
            if (CombinationGenerator.isTwoDigitsLoose(numeroStr))
            {
                jugstr = "QN";
            }
            else if (CombinationGenerator.isFourDigitsStrict(numeroStr))
            {
                // Special pale is offered only when countItems reports two items in the lottery
                // field; any other count gives a plain pale.
                int count = CombinationGenerator.countItems(loteria);
                if (count == 2)
                {
                    // pale mode 3/2 fixes the choice, mode 1 remembers the last choice
                    paleMode = PlaySettingsFragment.getPaleMode();
                    if (paleMode == 3)
                    {
                        paleChosen = true;
                        paleSpecial = true;
                    }
                    else
                    {
                        if (paleMode == 2)
                        {
                            paleChosen = true;
                            paleSpecial = false;
                        }
                        else
                        if (paleMode == 1)
                        {
                            // Mode 1 starts unchosen and uses paleChoice: on the first pale
                            // paleChoice is 0, so the dialog opens; picking special stores 2, and
                            // the next pale skips the dialog and becomes SP.
                            paleChosen = false;
                            if (paleChoice == 1)
                            {
                                paleChosen = true;
                                paleSpecial = false;
                            }
                            else if (paleChoice == 2)
                            {
                                paleChosen = true;
                                paleSpecial = true;
                            }
                        }
                    }

                    // Reached with mode 0, or mode 1 with no remembered choice; the handler sets
                    // the flags and resubmits.
                    if (!paleChosen)
                    {
                        CharSequence[] options = new CharSequence[2];
                        options[0] = Strings.getStringById(R.string.pale);
                        options[1] = Strings.getStringById(R.string.spale);

                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                paleChosen = true;
                                paleSpecial = (which == 1);
                                // Only mode 1 keeps the answer for later pales, as 1 for regular
                                // and 2 for special.
                                if (paleMode == 1)
                                    paleChoice = (!paleSpecial) ? 1 : 2;
                                submitJugada();
                            }
                        });
                        dialog.show();
                        return;
                    }

                    if (paleSpecial)
                        jugstr = "SP";
                    else
                        jugstr = "PL";

                }
                else
                {
                    // Any lottery count other than two always yields a regular pale.
                    jugstr = "PL";
                }
            }
            else if (CombinationGenerator.isSixDigitsStrict(numeroStr))
            {
                // Six digits on a pale lottery are a tripleta.
                jugstr = "TR";
            }
            else
            {
                DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_jugada));
                return;
            }
        }
        else
        {
            // A lottery that supports none of the three play families cannot take bets from this
            // form.
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_loteria));
            return;
        }
       
        // The registry can turn individual play codes off; this runs once a code is known and
        // before anything is stored.
        if (!BetRegistry.isCombinationEnabled(jugstr))
        {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_jugada));
            return;
        }

        // Editing changes the chosen bet in place; the list is told to redraw before the lottery
        // is set on the bet.
        if (isEditing)
        {
            editingJugada.setNumero(numeroStr);
            editingJugada.setValor(valor);
            editingJugada.setJugstr(jugstr);
            adapter.notifyDataSetChanged();

            editingJugada.setLoteria(loteria);
        }
        else
        {
            // New bets store lottery ids from LotteryRegistry instead of the aliases typed in the
            // field.
            String loteriaIds = LotteryRegistry.toLotteryIds(loteria);
            Bet nuevaJugada = new Bet(numero, loteriaIds, valor, jugstr);
            
            LogUtils.logTrace("preprev1");
            // A bet equivalent to one already on the ticket is merged instead of added as a second
            // row.
            Bet   prevJugada = BetRegistry.findEquivalentBet(nuevaJugada);
            if(prevJugada == null)
            {
                addJugada(nuevaJugada);
            }
            else
            {
                // Merging adds the amounts, so an existing stake of 10 plus a new 5 becomes a
                // stake of 15, formatted by String.valueOf.
                prevJugada.setValor(String.valueOf(prevJugada.getValorAmount() + nuevaJugada.getValorAmount()));
            }

            adapter.notifyDataSetChanged();
            // Scrolls to the last row so the added bet is visible.
            jugadasList.smoothScrollToPosition( BetRegistry.getBetCount() - 1 );
        }
        // Runs after both editing and adding: the form and flags are cleared, then the ticket's
        // limits are checked.
        resetForm();
        TicketActions.checkTicketLimits();
    }

    /**
     * Index comes from the list position, which matches the registry index because the adapter
     * reads the registry by position.
     */
    public void removeJugada(int index)
    {
        BetRegistry.removeBet(index);
        adapter.notifyDataSetChanged();
        updateTotal();
    }

    /**
     * Called when the lottery field gains focus; with a lottery already typed and focus not from
     * touch it moves on to the amount, otherwise it opens the picker.
     */
    public void onLoteriaHasFocus(boolean isTouch)
    {
        LogUtils.logWarn("VentaFragment.onLoteriaHasFocus() isTouch:" + isTouch);

        focusFromTouch = true;
        if( !loteriaInput.getText().toString().isEmpty() && !isTouch )
        {
            valorInput.requestFocus();
        }
        else
        {
            openLoteriaPicker();
        }

        // Clears focusFromTouch half a second later, so the flag only marks focus changes that
        // happen close to this one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                focusFromTouch = false;
            }
        }, 500L);
    }

    /**
     * Shows a multi-choice list of open lotteries and writes the chosen aliases, space-separated,
     * into the lottery field.
     */
    public void openLoteriaPicker()
    {
        LogUtils.logWarn("VentaFragment.openModalElegirLoteria(): isOpenModalElegirLoteria" + isOpenModalElegirLoteria);
        
        // A second call while the picker is shown returns at once; the flag is cleared in the
        // dismiss listener or when no lottery is open.
        if (isOpenModalElegirLoteria) {
            return;
        } else {
            isOpenModalElegirLoteria = true;
        }

        List<Lottery> lots = LotteryRegistry.getOpenLotteries();
        
        List<String> lotteryNames = new ArrayList<String>();
        final List<String> lotAlias     = new ArrayList<String>();
        // Names and aliases are added together, so a dialog position is also an index into
        // lotAlias.
        for (Lottery lot : lots)
        {
            if (lot.isOpen())
            {
                lotteryNames.add(lot.getName());
                lotAlias.add(lot.getAlias());
            }
        }

        // With no open lottery the guard is cleared at once, since no dialog will be dismissed to
        // clear it.
        if (lotteryNames.size() == 0)
        {
            isOpenModalElegirLoteria = false;
            DialogHelper.showWarning(Strings.getStringById(R.string.loterias_cerradas_title),
                                          Strings.getStringById(R.string.loterias_cerradas_text));
            return;
        }

        // preselect the lotteries already typed in
        Integer[] selectedLotteries = null;
        if (!loteriaInput.getText().toString().isEmpty())
        {
           String[] loterias = loteriaInput.getText().toString().split(" ");
            if (loterias.length > 0)
            {
                selectedLotteries = new Integer[loterias.length];

                for (int i=0; i<loterias.length; i++)
                {
                    // Each typed alias maps to its position in the open list; an alias not found
                    // there maps to -1.
                    selectedLotteries[i] = lotAlias.indexOf(loterias[i]);
                }
            }
        }

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .items(lotteryNames)
                .itemsCallbackMultiChoice(selectedLotteries, new MaterialDialog.ListCallbackMultiChoice()
                {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, Integer[] position, CharSequence[] texts)
                    {
                        // An empty selection leaves the field unchanged and returns false.
                        if (position.length < 1) {
                            return false;
                        }

                        List<String> sels = new ArrayList<String>();
                        for (int i = 0; i < position.length; i++)
                        {
                            sels.add( lotAlias.get(position[i]) );
                            // Stops after the fourth alias: picking six lotteries writes only the
                            // first four.
                            if( i == 3 ) { break; } //usa solo max 4 loterias
                        }

                        String loterias = StringUtils2.join(sels, " ");
                        loteriaInput.setText(loterias);

                        return true;
                    }
                })
                .positiveText(R.string.str_acceptar) // positive button text
                .negativeText(R.string.str_cancel) // negative button text
                .positiveColorRes(Theme.getThemeColorRes())
                .negativeColorRes(Theme.getThemeColorRes())
                .build();

        // Closing the picker by any route moves focus to the amount and allows the picker to open
        // again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                valorInput.requestFocus();

                isOpenModalElegirLoteria = false;
            }
        });

        dialog.show();
    }

    /**
     * Loads a listed bet into the form and switches submitJugada into edit mode for that bet.
     */
    public void editJugada(int index)
    {
        Bet jugada = BetRegistry.getBet(index);
        numeroInput.setText(jugada.getNumero());
        numeroInput.setSelection( numeroInput.getText().length() );
        valorInput.setText(jugada.getValor());
        loteriaInput.setText(jugada.getLoteria());
        
        isEditing = true;
        editingJugada = jugada;
        
        // For a four-digit bet whose code has two characters, the remembered pale choice is
        // cleared, so the pale dialog asks again in mode 1.
        if (CombinationGenerator.isFourDigitsStrict(jugada.getNumero()) && jugada.getCode().length() == 2)
        {
            paleChoice = 0;
        }
    }

    /**
     * Wires the form once the activity exists; mainLayout must already be set by onCreateView,
     * which the fragment lifecycle runs first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        activity.setTitle(Strings.getStringById(R.string.str_vender));
        App.setSessionId("vender");
        Theme.applyThemeToLabels();

        // Runs before the adapter is created, so the list is built from this registry state.
        BetRegistry.initBets();
        
        //find and connect
        numeroInput = (EditText) mainLayout.findViewById(R.id.add_numero);
        loteriaInput = (EditText) mainLayout.findViewById(R.id.add_loteria);
        valorInput = (EditText) mainLayout.findViewById(R.id.add_valor);
        totalText = (TextView) mainLayout.findViewById(R.id.add_total);
        
        numeroInput.requestFocus();
        
        // Long-press asks whether to fix the lottery; yes bolds the field and sets loteriaLocked,
        // no clears both.
        loteriaInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                new AlertDialog.Builder(activity)
                        .setMessage(Strings.getStringById(R.string.ticket_fijar_loter))
                        .setPositiveButton(Strings.getStringById(R.string.str_yes),
                                           new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int id)
                                           {
                                               dialog.cancel();
                                               loteriaLocked = true;
                                               loteriaInput.setTypeface(null, Typeface.BOLD);
                                           }
                         })
                         .setNegativeButton(Strings.getStringById(R.string.str_no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();
                                                loteriaLocked = false;
                                                loteriaInput.setTypeface(null, Typeface.NORMAL);
                                            }
                         }).show();
                // Returning false leaves the long-click unconsumed, so the view's default
                // long-press handling still runs.
                return false;
            }
        });
        
        valorInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                new AlertDialog.Builder(activity)
                        .setMessage(Strings.getStringById(R.string.ticket_fijar_monto))
                        .setPositiveButton(Strings.getStringById(R.string.str_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                    montoLocked = true;
                                    valorInput.setTypeface(null, Typeface.BOLD);
                                }
                         })
                         .setNegativeButton(Strings.getStringById(R.string.str_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                                montoLocked = false;
                                valorInput.setTypeface(null, Typeface.NORMAL);
                            }
                         }).show();
                return false;
            }
        });
        
        // The keyboard layout and view come from resources; each registered input takes its keys.
        keyboard = new KeyboardController(activity, R.id.keyboardview, R.xml.hexkbd2, this);
        keyboard.register(numeroInput);
        keyboard.register(loteriaInput);
        keyboard.register(valorInput);

        adapter = new JugadasAdapter();

        jugadasList = (ListView) mainLayout.findViewById(R.id.jugadas_list);
        // Tapping a row offers edit or delete; the final position is captured for the dialog's
        // handler.
        jugadasList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
            {
                CharSequence[] options = new CharSequence[2];
                options[0] = Strings.getStringById(R.string.str_edit);
                options[1] = Strings.getStringById(R.string.str_delete);

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setItems(options, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0)
                        {
                            editJugada(position);
                        }
                        else if (which == 1)
                        {
                            removeJugada(position);
                        }
                    }
                });
                dialog.show();
            }
        });

        jugadasList.setAdapter(adapter);
        // Marks setup as the first refresh time.
        lastRefresh = DeviceUtils.currentTimeString();
    }

    /**
     * Builds the action icons and stores the menu where the static helpers can reach it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_vender, menu);
        // Must come before updateTotal below, which reads Main.sideMenu.
        Main.sideMenu = menu;
        
        menu.findItem(R.id.icon_combine)
            .setIcon(new IconicsDrawable(activity, FontAwesome.Icon.faw_random)
            .colorRes(R.color.white)
            .actionBar());

        menu.findItem(R.id.icon_print)
            .setIcon(new IconicsDrawable(activity, FontAwesome.Icon.faw_print)
            .colorRes(R.color.white)
            .actionBar());

        menu.findItem(R.id.icon_whatsapp)
            .setIcon(new IconicsDrawable(activity, FontAwesome.Icon.faw_share_alt)
            .colorRes(R.color.white)
            .actionBar());

        menu.findItem(R.id.icon_none)
            .setIcon(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_cloud_upload)
            .colorRes(R.color.white)
            .actionBar());

        menu.findItem(R.id.icon_recarga)
            .setIcon(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_credit_card)
            .colorRes(R.color.white)
            .actionBar());

        // Combine starts hidden; updateTotal below shows it again when the ticket already
        // qualifies.
        menu.findItem(R.id.icon_combine).setVisible(false);
        
        if (!Seller.isRechargesEnabled()) {
            menu.findItem(R.id.icon_recarga).setVisible(false);
        }

        // updateOptionIcons then sets visibility for print, share, no-ticket and recharge from the
        // current company and seller settings.
        updateTotal();
        updateOptionIcons();
    }

    /**
     * Inflates the screen and stores it in the static mainLayout used by onActivityCreated.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.fragment_vender, container, false);
        setHasOptionsMenu(true);
        return mainLayout;
    }

    /**
     * Maps each action icon to its ticket or recharge action; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.icon_combine:
                Dialogs.showBetAmounts();
                return true;
            case R.id.icon_none:
                TicketActions.openTicketDialog();
                return true;
            case R.id.icon_whatsapp:
                TicketActions.openSaleDialog();
                return true;
            case R.id.icon_print:
                TicketActions.printTicket();
                return true;
            case R.id.icon_recarga:
                Recharge.showCarrierPicker();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * List adapter that reads bets straight from BetRegistry by position and keeps no copy of
     * them.
     */
    public class JugadasAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // A null bet list counts as empty, so the list shows no rows instead of reading it.
            if(BetRegistry.getBets() == null || BetRegistry.getBetCount() == 0)
                return 0;
            return BetRegistry.getBetCount();
        }

        @Override
        public Object getItem(int position)
        {
            return BetRegistry.getBet(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, since rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // A new row is inflated only when there is no view to reuse; its holder caches the
            // four text views so reused rows skip the lookups.
            if( convertView == null )
            {
                convertView = activity.getLayoutInflater().inflate(R.layout.vender_row, null);
                holder = new ViewHolder();
                holder.jugstrView = (TextView) convertView.findViewById(R.id.jugstr);
                holder.numeroView = (TextView) convertView.findViewById(R.id.numero);
                holder.loteriaView = (TextView) convertView.findViewById(R.id.loteria);
                holder.valorView = (TextView) convertView.findViewById(R.id.valor);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Bet jugada = BetRegistry.getBet(position);
            // When the registry returns no bet for a position, the row is returned without filling
            // it.
            if( jugada == null )
            {
                return convertView;
            }

            holder.jugstrView.setText(jugada.getJugstr());
            holder.numeroView.setText(jugada.getNumeroDisplay());
            holder.loteriaView.setText(jugada.getLoteria());
            holder.valorView.setText(jugada.getValor());

            return convertView;
        }

        /**
         * Cached text views of one row, kept as the row view's tag.
         */
        public class ViewHolder
        {
            public TextView jugstrView;
            public TextView numeroView;
            public TextView loteriaView;
            public TextView valorView;
        }
    }
}
