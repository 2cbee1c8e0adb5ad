/*
 * Static entry points for the phone-recharge screens, all built on the activity from
 * App.getActivity(). The sale path runs from showMenu to showCarrierPicker, showMakeDialog and
 * showConfirm, whose confirm button hands the values to ConfirmClickListener and
 * RechargeApi.sendNew; server rejections from that call reopen showMakeDialog or showConfirm with
 * the same values. The list path runs refreshList, RechargeApi.fetchList and showList, which
 * refills the shared items list and stores the list dialog in the static dialog field that
 * confirmVoid later dismisses. The balance path runs loadBalance, RechargeBalanceTask and
 * showBalance.
 */
package app.recharge;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.mikepenz.iconics.IconicsDrawable;

import app.adapter.CarrierGridAdapter;
import app.adapter.RechargeListAdapter;
import app.core.App;
import app.core.DialogHelper;
import app.core.Navigator;
import app.core.MobilePhoneTextWatcher;
import app.core.PhoneTextWatcher;
import app.core.Strings;
import app.core.Theme;
import app.model.RechargeItem;
import app.util.LogUtils;

import com.fmlottery.app.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recharge
{

    /**
     * =======================================================
     * STATIC FIELDS
     * =======================================================
     */
    public static final String listPath = "/recargas/pos/list";
    /**
     * Request paths: newPath and voidPath are posted by RechargeApi.sendNew and sendVoid, listPath
     * by fetchList, and balancePath by RechargeBalanceTask.
     */
    public static final String newPath = "/recargas/pos/new";
    public static final String voidPath = "/recargas/pos/void";
    public static final String balancePath = "/recargas/pos/saldo";

    /**
     * Most recent list dialog, assigned only by showList and dismissed by confirmVoid, so it is
     * null until a list has been shown; each new list replaces the reference without dismissing
     * the previous dialog.
     */
    public static MaterialDialog dialog;

    /**
     * Rows of the last fetched list; showList clears and refills this same list object on each
     * fetch and passes it to the list adapter.
     */
    public static List<RechargeItem> items = new ArrayList<>();

    public static MaterialDialog getDialog() {
        return dialog;
    }
    public static MaterialDialog setDialog(MaterialDialog value) {
        dialog = value;
        return value;
    }

    /**
     * Returns the shared list object itself, raw-typed, so a caller that clears or adds changes
     * the rows the list adapter was given.
     */
    public static List getItems() {
        return items;
    }

    /**
     * =======================================================
     * UTIL
     * =======================================================
     */
    public static boolean usesPhoneField(final String mode)
    {
        // True for only two of the six carrier codes the picker produces, those at grid positions
        // 4 and 5. The literal is the receiver of equals, so a null mode returns false instead of
        // throwing; showMakeDialog uses the result to choose the phone text watcher.
        if("digicel".equals(mode)) {
            return true;
        }
        else if("natcom".equals(mode)) {
            return true;
        }

        return false;
    }

    /**
     * Maps a lowercase carrier code to the label shown on the confirm dialog. Matching is exact
     * and case-sensitive, so null, the empty code from an unmatched picker position, a capitalised
     * code or any other string returns the empty string and leaves the company line blank. The
     * code at picker position 1 gets a label that is not just the code capitalised.
     */
    public static String companyName(final String company)
    {
        if("claro".equals(company)) {
            return "Claro";
        }
        else if("orange".equals(company)) {
            return "Altice";
        }
        else if("viva".equals(company)) {
            return "Viva";
        }
        else if("tricom".equals(company)) {
            return "Tricom";
        }
        else if("digicel".equals(company)) {
            return "Digicel";
        }
        else if("natcom".equals(company)) {
            return "NatCom";
        }

        return "";
    }

    /**
     * =======================================================
     * MODALES
     * =======================================================
     */
    public static void refreshList() {
        // Only starts the request; the list dialog appears later, from the request's success
        // callback through showList.
        RechargeApi.fetchList();
    }

    public static void loadBalance()
    {
        // A fresh task on every call, since an AsyncTask instance can be executed only once; the
        // task shows a wait message and, on success, calls showBalance with the three returned
        // amounts.
        final RechargeBalanceTask task = new RechargeBalanceTask();
        task.execute();
    }

    /**
     * Shows the three balance strings exactly as the server sent them, with no parsing or
     * formatting; it is called from RechargeBalanceTask.onPostExecute, which runs on the UI
     * thread.
     */
    public static void showBalance(final String contado, final String credito, final String total)
    {
        // cancelable(false) keeps back presses and outside taps from closing the dialog, and
        // autoDismiss(false) stops the buttons from closing it on their own.
        final MaterialDialog.Builder builder = new MaterialDialog
            .Builder(App.getActivity())
            .title(Strings.getStringById(R.string.recargas_saldo_disponible))
            .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_credit_card)
                .colorRes(Theme.getThemeColorRes()).actionBar())
            .customView(R.layout.recargas_modal_saldo, true)
            .negativeText(R.string.str_close)
            .negativeColorRes(R.color.light_gray)
            .cancelable(false)
            .autoDismiss(false);
        final MaterialDialog dialog = builder.build();

        // The custom view exists once build() has run, so the three text views are filled before
        // the dialog is shown.
        final View view = dialog.getCustomView();
        TextView tvContado = view.findViewById(R.id.recargas_saldo_contado);
        TextView tvCredito = view.findViewById(R.id.recargas_saldo_credito);
        TextView tvTotal = view.findViewById(R.id.recargas_saldo_total);

        tvContado.setText(contado);
        tvCredito.setText(credito);
        tvTotal.setText(total);
        //====================================================
        // Boton Cerrar
        //====================================================
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Called from the list request's success callback; the work is posted to the UI thread because
     * it builds and shows a dialog. Items are cleared first so each fetch replaces the rows
     * instead of appending. Every row needs id, compania, monto, telefono and an integer estatus;
     * if one is missing, the read throws, the rows read so far stay in items, and no dialog is
     * shown.
     */
    public static void showList(final JSONArray dataset)
    {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getItems().clear();
                    for(int i = 0; i < dataset.length(); i++)
                    {
                        JSONObject item = dataset.getJSONObject(i);
                        getItems().add(new RechargeItem(
                            item.getString("id"),
                            item.getString("compania"),
                            item.getString("monto"),
                            item.getString("telefono"),
                            item.getInt("estatus"),
                            null
                        ));
                    }
                    // The adapter is given the shared items list object.
                    RechargeListAdapter adapter = new RechargeListAdapter(getItems());
                    // Kept in the static field because confirmVoid dismisses this dialog after a
                    // void is confirmed.
                    setDialog(new MaterialDialog.Builder(App.getActivity())
                        .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_credit_card).colorRes(Theme.getThemeColorRes()).actionBar())
                        .title(R.string.recargas_list_title)
                        .adapter(adapter, null)
                        .positiveText(R.string.str_close)
                        .build());

                    final RecyclerView view = getDialog().getRecyclerView();
                    // Adds a vertical divider between rows; the RecyclerView is available once
                    // build() has attached the adapter.
                    view.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

                    getDialog().show();
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                }
            }
        });
    }

    /**
     * Builds the four-item action menu. The switch indexes follow the order of the four add calls
     * below, so reordering items means reordering cases: 0 opens the carrier picker, 1 fetches the
     * list, 2 loads the balance, 3 opens the reports screen. The menu closes after any selection,
     * even an index with no case.
     */
    public static void showMenu()
    {
        final MaterialSimpleListAdapter menu = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback()
        {
            @Override
            public void onMaterialListItemSelected(MaterialDialog anotherDialog, int selIndex, MaterialSimpleListItem option) {
                switch(selIndex) {
                    case 0:
                        // Options: Compañia
                        Recharge.showCarrierPicker();
                        break;
                    case 1:
                        // Options: Lista
                        Recharge.refreshList();
                        break;
                    case 2:
                        // Options: Saldo
                        Recharge.loadBalance();
                        break;
                    case 3:
                        // Options: Reportes
                        Navigator.showReportsFragment();
                        break;
                }
                anotherDialog.dismiss();
            }
        });

        // Index 0. All four items share the white background, 8 dp icon padding and theme-coloured
        // icon, and differ only in text and icon.
        menu.add(new MaterialSimpleListItem.Builder(App.getActivity())
            .content(R.string.str_recarga)
            .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_credit_card)
                .colorRes(Theme.getThemeColorRes()).actionBar())
            .backgroundColor(Color.WHITE)
            .iconPaddingDp(8).build());


        // Index 1; its case in the callback calls refreshList, which fetches and shows the
        // recharge list.
        menu.add(new MaterialSimpleListItem.Builder(App.getActivity())
            .content(R.string.str_anular)
            .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_times)
                .colorRes(Theme.getThemeColorRes()).actionBar())
            .backgroundColor(Color.WHITE)
            .iconPaddingDp(8).build());

        // Index 2, handled by loadBalance.
        menu.add(new MaterialSimpleListItem.Builder(App.getActivity())
            .content(R.string.str_saldo)
            .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_database)
                .colorRes(Theme.getThemeColorRes()).actionBar())
            .backgroundColor(Color.WHITE)
            .iconPaddingDp(8).build());

        // Index 3, handled by Navigator.showReportsFragment.
        menu.add(new MaterialSimpleListItem.Builder(App.getActivity())
            .content(R.string.str_reportes)
            .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_chart_bar)
                .colorRes(Theme.getThemeColorRes()).actionBar())
            .backgroundColor(Color.WHITE)
            .iconPaddingDp(8).build());

        MaterialDialog dialog = new MaterialDialog.Builder(App.getActivity())
            .adapter(menu, null)
            .build();

        RecyclerView recyclerView = dialog.getRecyclerView();
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        dialog.show();
    }

    /**
     * When success is true, it reads serial, company, phone and monto and passes the last three to
     * RechargeApi.sendNew on the UI thread. Otherwise it closes the loading indicator and shows
     * the server's msg. A missing success key, or any missing field on the success path, throws
     * JSONException, which is only logged, so neither branch runs.
     */
    public static void handleSaleResponse(JSONObject json)
    {
        try {
            if(json.getBoolean("success")) {
                final String serial = json.getString("serial");
                final String company = json.getString("company");
                final String phone = json.getString("phone");
                final String amount = json.getString("monto");

                // The values are held in final locals so the posted runnable can read them after
                // this method returns.
                App.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        RechargeApi.sendNew(company, amount, phone);
                    }
                });
            }
            else {
                // Only the failure path closes the loading indicator here; on success the later
                // sendNew request closes it in its onResponse.
                DialogHelper.dismissLoading();
                DialogHelper.showErrorDialog(json.getString("msg"));
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Asks before voiding a recharge. Confirming closes this alert, dismisses the list dialog held
     * in the static dialog field, so showList must have run first, then sends the void with the
     * given id. The no button only cancels the alert.
     */
    public static void confirmVoid(final String rechargeId)
    {
        SweetAlertDialog dialog = new SweetAlertDialog(App.getActivity(), SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(Strings.getStringById(R.string.recargas_void_confirm));
        dialog.setContentText(Strings.getStringById(R.string.recargas_void_confirm_info));
        dialog.setConfirmText(Strings.getStringById(R.string.recargas_void_confirm_yes));

        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismissWithAnimation();
                getDialog().dismiss();
                RechargeApi.sendVoid(rechargeId);
            }
        });

        dialog.showCancelButton(true);
        dialog.setCancelText(Strings.getStringById(R.string.str_no));
        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * =======================================================
     * MODALES EN CASCADA (MAKE > CONFIRM)
     * =======================================================
     */
    public static void showMakeDialog(final String company, String monto, String telefono)
    {
        // Entry dialog for amount and phone. monto and telefono are null when it opens from the
        // carrier picker. They hold the earlier values when it reopens from the confirm dialog's
        // edit button or after RechargeApi.sendNew rejects the phone or amount, so the user edits
        // rather than retypes. Only the button callbacks below close it.
        final MaterialDialog.Builder builder = new MaterialDialog
            .Builder(App.getActivity())
            .title(R.string.recargas_make)
            .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_credit_card)
                .colorRes(Theme.getThemeColorRes()).actionBar())
            .customView(R.layout.recargas_modal_make, true)
            .negativeText(R.string.str_cancel)
            .positiveText(R.string.str_acceptar)
            .negativeColorRes(Theme.getThemeColorRes())
            .positiveColorRes(Theme.getThemeColorRes())
            .cancelable(false)
            .autoDismiss(false);
        final MaterialDialog dialog = builder.build();

        final View view = dialog.getCustomView();
        final EditText etMonto = view.findViewById(R.id.recarga_make_monto);
        final EditText etTelefono = view.findViewById(R.id.recarga_make_telefono);
        // El watcher del teléfono depende de la compañía.
        if(usesPhoneField(company))  {
            etTelefono.addTextChangedListener(new MobilePhoneTextWatcher(etTelefono, etMonto));
        } else {
            etTelefono.addTextChangedListener(new PhoneTextWatcher(etTelefono, etMonto));
        }

        // The watcher is attached before any prefilled text is set, so setText on the phone field
        // also passes the returned value through it. The null checks leave the fields empty when
        // the dialog first opens.
        if(monto != null) {
            etMonto.setText(monto);
        }
        if(telefono != null) {
            etTelefono.setText(telefono);
        }

        //====================================================
        // Boton Aceptar
        //====================================================
        builder.onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                // Both values are trimmed, so input of only spaces counts as empty; nothing else
                // about their format or range is checked here.
                String phone = etTelefono.getText().toString().trim();
                String amount = etMonto.getText().toString().trim();
                // ¿TIENE MONTO?
                if(amount.isEmpty()) {
                    etMonto.requestFocus();
                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.recargas_error_monto_invalido));
                    return;
                }
                // ¿TIENE TELEFONO?
                if(phone.isEmpty()) {
                    etTelefono.requestFocus();
                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.recargas_error_telefono_invalido));
                    return;
                }
                // okay, ir a confirmar los datos...
                dialog.dismiss();
                showConfirm(company, amount, phone);
            }
        });

        //====================================================
        // Boton Cancelar
        //====================================================
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                dialog.dismiss();
            }
        });

        // abrir dialogo
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Shows the values for review. The send action is not a dialog button but the
     * recargas_btn_confirm button in the custom layout, wired to ConfirmClickListener. The
     * positive button, labelled edit, reopens showMakeDialog with the same three values, and the
     * negative button only closes.
     */
    public static void showConfirm(final String company, final String amount, final String phone)
    {
        LogUtils.logWarn("Recarga.showConfirm()");

        final MaterialDialog.Builder builder = new MaterialDialog
            .Builder(App.getActivity())
            .title(Strings.getStringById(R.string.recargas_confirm))
            .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_credit_card)
            .colorRes(Theme.getThemeColorRes()).actionBar())
            .customView(R.layout.recargas_modal_make_confirm, true)
            .positiveText(R.string.str_edit)
            .negativeText(R.string.str_cancel)
            .negativeColorRes(R.color.light_gray)
            .cancelable(false)
            .autoDismiss(false);
        final MaterialDialog dialog = builder.build();

        final View view = dialog.getCustomView();

        TextView tvCompania = view.findViewById(R.id.recargas_company);
        TextView tvMonto = view.findViewById(R.id.recargas_monto);
        TextView tvTelefono = view.findViewById(R.id.recargas_telefono);

        Button confirmButton = view.findViewById(R.id.recargas_btn_confirm);
        // The listener keeps a reference to this dialog so it can dismiss it before the request is
        // queued.
        confirmButton.setOnClickListener(new ConfirmClickListener(dialog, company, amount, phone));

        tvCompania.setText(companyName(company));
        // The dollar sign is prepended as text and the amount is shown unformatted; for example
        // "50.5" appears as "$50.5".
        tvMonto.setText("$" + amount);
        tvTelefono.setText(phone);

        //====================================================
        // Boton Editar
        //====================================================
        builder.onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                dialog.dismiss();
                showMakeDialog(company, amount, phone);
            }
        });

        //====================================================
        // Boton Cancelar
        //====================================================
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the carrier grid; a tap closes it and opens showMakeDialog with the chosen code and no
     * prefilled values.
     */
    public static void showCarrierPicker() {

        final AlertDialog.Builder builder;

        LayoutInflater inflater = App.getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.recargas_telefonicas_dialog,
                (ViewGroup) App.getActivity().findViewById(R.id.layout_root));

        GridView gridview = (GridView)layout.findViewById(R.id.gridview);
        gridview.setAdapter(new CarrierGridAdapter(App.getActivity()));

        builder = new AlertDialog.Builder(App.getActivity());
        builder.setView(layout);

        // The dialog is created before the item listener is set, so the listener can capture it
        // and dismiss it on a tap.
        final Dialog dialog = builder.create();

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dialog.dismiss();
                // Positions 0 to 5 map in order to the six codes companyName recognises. Any other
                // position leaves the code empty, which companyName shows as a blank label and for
                // which usesPhoneField returns false.
                String carrier = "";
                switch(position)
                {
                    case 0: carrier = "claro";
                        break;
                    case 1: carrier = "orange";
                        break;
                    case 2: carrier = "viva";
                        break;
                    case 3: carrier = "tricom";
                        break;
                    case 4: carrier = "digicel";
                        break;
                    case 5: carrier = "natcom";
                        break;
                }
                Recharge.showMakeDialog(carrier, null, null);
            }
        });

        dialog.show();
    }

}
