/*
 * Shows the seller's balance screen. The request methods build JSON objects with an "action" key
 * and pass them to ServerManager. The static fillBalance, showWinningTickets and showDebtPayments
 * methods take reply objects and render them. fillBalance copies a reply into DailySummary and the
 * prize payment and daily sales stores, then writes the labels and inflates row views; the other
 * two fill a store and open a list dialog. The static labels and rootView are shared state, set in
 * onCreateView and onActivityCreated, and the render methods need both to have run.
 */
package app.avatar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.core.Theme;
import app.model.Company;
import app.model.Seller;
import app.model.entry.DailySalesEntry;
import app.model.entry.PaymentDebt;
import app.model.entry.PrizePaymentEntry;
import app.model.entry.WinningTicket;
import app.report.DailySummary;
import app.server.net.ServerManager;
import app.store.PaymentDebtStore;
import app.store.PrizePaymentStore;
import app.store.WinningTicketStore;
import app.store.DailySalesStore;
import app.store.LotteryResumeStore;
import app.ticket.print.CuadrePrinter;
import app.ticket.print.WinnersReport;
import app.ui.reports.PaymentsAdapter;
import app.ui.reports.WinningTicketsAdapter;
import app.util.LogUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the balance screen with a five-item options menu. All view references are static,
 * so the static reply handlers can reach them without an instance.
 */
public class HomeFragment extends Fragment {

    /**
     * Header labels, filled from Company on each successful fillBalance.
     */
    public static TextView companyName;
    public static TextView companySlogan;

    /**
     * Summary value labels. Each is bound to one view id in onActivityCreated and written from a
     * DailySummary field in fillBalance; all stay null until onActivityCreated runs.
     */
    public static TextView dateLabel;
    public static TextView sellerLabel;
    public static TextView rechargesLabel;
    public static TextView salesLabel;
    public static TextView prizesLabel;
    public static TextView resultLabel;
    public static TextView prizePaymentsLabel;
    public static TextView loansLabel;
    public static TextView previousDebtLabel;
    public static TextView subtotalLabel;
    public static TextView salesCommissionLabel;
    public static TextView rechargeCommissionLabel;
    public static TextView debtPaymentsLabel;
    public static TextView balanceLabel;
    /**
     * Bound to the balance_fecha view; fillBalance writes the "$"-prefixed commission into it.
     */
    public static TextView commissionLabel;

    /**
     * Inflated layout root, set in onCreateView. The visibility toggles in fillBalance look up
     * their boxes through it.
     */
    public static ScrollView rootView;

    /**
     * Renders a debt payments reply. On success it replaces PaymentDebtStore with the "pagos"
     * rows, each holding monto and fecha strings, and lists them in a dialog; on failure it shows
     * the reply's "msg". The work is posted with runOnUiThread because dialogs and views must be
     * touched on the UI thread.
     */
    public static void showDebtPayments(final JSONObject json) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(json.getBoolean("success")) {
                        // Cleared first so rows from an earlier reply do not stay in the store.
                        PaymentDebtStore.clear();

                        JSONArray rows = json.getJSONArray("pagos");
                        for(int i = 0; i < rows.length(); i++) {
                            JSONObject item = rows.getJSONObject(i);
                            PaymentDebtStore.add(new PaymentDebt(item.getString("monto"),
                                    item.getString("fecha")));
                        }

                        // An empty "pagos" array gives an info message and no dialog, e.g. for a
                        // reply {success:true, pagos:[]}.
                        if(PaymentDebtStore.size() == 0) {
                            DialogHelper.showInfo(Strings.getStringById(R.string.str_error_no_data));
                            return;
                        }

                        PaymentsAdapter adapter = new PaymentsAdapter();
                        // The dialog is built but not shown yet, so its RecyclerView can get
                        // dividers before display.
                        MaterialDialog alert = new MaterialDialog.Builder(App.getActivity())
                                .icon(new IconicsDrawable(App.getActivity(),
                                        FontAwesome.Icon.faw_money_bill)
                                        .colorRes(Theme.getThemeColorRes()).actionBar())
                                .title(R.string.pagos_deudas)
                                .adapter(adapter, null)
                                .positiveText(R.string.str_close)
                                .build();

                        // Adds a divider line between the vertical list rows.
                        RecyclerView r = alert.getRecyclerView();
                        r.addItemDecoration(new DividerItemDecoration(r.getContext(), LinearLayout.VERTICAL));
                        alert.show();
                    } else {
                        DialogHelper.showErrorDialog(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A missing key or a wrong type aborts the rest of the handler, keeping any
                    // store changes already made; the error is only logged.
                    LogUtils.logJsonException(e);
                }
            }
        });
    }

    /**
     * Renders a balance reply onto the screen. Any open alert is dismissed before the UI work is
     * posted. rootView and every label must already be bound, which onCreateView and
     * onActivityCreated do.
     */
    public static void fillBalance(final JSONObject json) {
        DialogHelper.dismissAlert();

        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(json.getBoolean("success")) {
                        // Parsed first because every label below reads a DailySummary field.
                        DailySummary.loadFromJson(json);

                        companyName.setText(Company.getName());
                        companySlogan.setText(Company.getSlogan());
                        dateLabel.setText(DailySummary.date);
                        sellerLabel.setText(Strings.getStringById(R.string.str_vendedor)+": "
                                + Seller.getInstance().getName());
                        rechargesLabel.setText(DailySummary.rechargesTotal);
                        salesLabel.setText(DailySummary.sales);
                        prizesLabel.setText(DailySummary.prizes);
                        resultLabel.setText(DailySummary.result);
                        prizePaymentsLabel.setText(DailySummary.prizePayments);
                        loansLabel.setText(DailySummary.loans);
                        previousDebtLabel.setText(DailySummary.previousDebt);
                        subtotalLabel.setText(DailySummary.subtotal);
                        salesCommissionLabel.setText(DailySummary.salesCommission);
                        rechargeCommissionLabel.setText(DailySummary.rechargeCommission);
                        debtPaymentsLabel.setText(DailySummary.debtPayments);
                        balanceLabel.setText(DailySummary.balance);
                        // The commission with a "$" prefix, e.g. "15.00" becomes "$15.00".
                        commissionLabel.setText("$"+DailySummary.commission);

                        // Each optional box is VISIBLE only when its has_* flag is true; GONE also
                        // frees its space. All six flags are read with getBoolean, so a missing
                        // one throws and leaves the later boxes and both lists unchanged. For
                        // example, with no "has_prestamos" key the labels above are already set,
                        // but the prestamos box and everything after it are not updated.
                        View recargas = rootView.findViewById(R.id.recargas_box);
                        if(json.getBoolean("has_recargas")) {
                            recargas.setVisibility(View.VISIBLE);
                        } else {
                            recargas.setVisibility(View.GONE);
                        }

                        View comision_recargas = rootView.findViewById(R.id.comision_recargas_box);
                        if(json.getBoolean("has_comision_recargas")) {
                            comision_recargas.setVisibility(View.VISIBLE);
                        } else {
                            comision_recargas.setVisibility(View.GONE);
                        }

                        View comision_ventas = rootView.findViewById(R.id.comision_ventas_box);
                        if(json.getBoolean("has_comision_ventas")) {
                            comision_ventas.setVisibility(View.VISIBLE);
                        } else {
                            comision_ventas.setVisibility(View.GONE);
                        }

                        View pagos_premios = rootView.findViewById(R.id.pagos_premios_box);
                        if(json.getBoolean("has_pagos_premios")) {
                            pagos_premios.setVisibility(View.VISIBLE);
                        } else {
                            pagos_premios.setVisibility(View.GONE);
                        }

                        View prestamos = rootView.findViewById(R.id.prestamos_box);
                        if(json.getBoolean("has_prestamos")) {
                            prestamos.setVisibility(View.VISIBLE);
                        } else {
                            prestamos.setVisibility(View.GONE);
                        }

                        View pagos_deudas = rootView.findViewById(R.id.pagos_deudas_box);
                        if(json.getBoolean("has_pagos_deudas")) {
                            pagos_deudas.setVisibility(View.VISIBLE);
                        } else {
                            pagos_deudas.setVisibility(View.GONE);
                        }

                        // Rebuilds the prize payment rows from "pagos_premios_list", each entry
                        // holding fecha and monto strings.
                        PrizePaymentStore.init();
                        JSONArray pagos = json.getJSONArray("pagos_premios_list");
                        for(int i = 0; i < pagos.length(); i++) {
                            JSONObject o = pagos.getJSONObject(i);
                            PrizePaymentStore.add(new PrizePaymentEntry(o.getString("fecha"), o.getString("monto")));
                        }

                        LinearLayout list = App.getActivity().findViewById(R.id.pagos_list);
                        // Old rows are removed so a refresh replaces the list rather than
                        // appending to it; with three payments the list holds three rows after
                        // every call.
                        list.removeAllViews();

                        for(int i = 0; i < PrizePaymentStore.size(); i++) {
                            PrizePaymentEntry item = PrizePaymentStore.get(i);

                            LayoutInflater inflater = LayoutInflater.from(App.getActivity());
                            // Inflated with a null parent, so layout_* attributes on the row root
                            // are not applied; addView then gives the row default layout params.
                            View v = inflater.inflate(R.layout.cuadre_puntos_row, null);
                            TextView fecha = v.findViewById(R.id.fecha);
                            TextView valor = v.findViewById(R.id.valor);
                            fecha.setText(item.getDate());
                            valor.setText(item.getAmount());
                            list.addView(v);
                        }

                        // The title, list and rule are hidden together when there are no payments,
                        // so an empty section leaves no header or line behind.
                        if(PrizePaymentStore.size() == 0) {
                            rootView.findViewById(R.id.pagos_list_title).setVisibility(View.GONE);
                            rootView.findViewById(R.id.pagos_list).setVisibility(View.GONE);
                            rootView.findViewById(R.id.pagos_list_hr).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.pagos_list_title).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.pagos_list).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.pagos_list_hr).setVisibility(View.VISIBLE);
                        }

                        // Same refresh pattern for the per-day summary from "resumen_dias". Each
                        // entry carries fecha, ventas, premios and balance, shown in four columns.
                        DailySalesStore.clear();
                        JSONArray resumenVentas = json.getJSONArray("resumen_dias");
                        for(int i = 0; i < resumenVentas.length(); i++) {
                            JSONObject o = resumenVentas.getJSONObject(i);
                            DailySalesStore.add(new DailySalesEntry(
                                    o.getString("fecha"),
                                    o.getString("ventas"),
                                    o.getString("premios"),
                                    o.getString("balance")));
                        }

                        LinearLayout ventas_list = App.getActivity().findViewById(R.id.detalle_ventas_list);
                        // Cleared for the same reason as the payments list: repeated replies must
                        // not stack rows.
                        ventas_list.removeAllViews();

                        for(int i = 0; i < DailySalesStore.size(); i++) {
                            DailySalesEntry item = DailySalesStore.get(i);

                            LayoutInflater inflater = LayoutInflater.from(App.getActivity());
                            @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.cuadre_detalle_ventas_row, null);
                            TextView label_fecha = v.findViewById(R.id.ventas_fecha);
                            TextView label_ventas = v.findViewById(R.id.ventas_ventas);
                            TextView label_premios = v.findViewById(R.id.ventas_premios);
                            TextView label_resultado = v.findViewById(R.id.ventas_resultado);
                            label_fecha.setText(item.getDate());
                            label_ventas.setText(item.getSales());
                            label_premios.setText(item.getPrizes());
                            label_resultado.setText(item.getBalance());
                            ventas_list.addView(v);
                        }
                    } else {
                        DialogHelper.showErrorDialog(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // Logged both as a stack trace and through LogUtils. The screen keeps whatever
                    // was already written before the failing key.
                    e.printStackTrace();
                    LogUtils.logJsonException(e);
                }
            }
        });
    }

    /**
     * Called from the print menu item; a new CuadrePrinter is made for each print.
     */
    public void printReport() {
        new CuadrePrinter().print();
    }

    /**
     * Renders a winning tickets reply. On success it refills WinningTicketStore from "tickets"
     * (ticket, valor, fecha) and opens a dialog whose positive button writes a winners report for
     * the reply's date range.
     */
    public static void showWinningTickets(final JSONObject json) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(json.getBoolean("success")) {
                        WinningTicketStore.clear();
                        // Held as final locals so the button callback can use them after this
                        // method returns. Both keys must be present even when the ticket list is
                        // empty, or JSONException is thrown before the empty check is reached.
                        final String fechaDesde = json.getString("fecha_desde");
                        final String fechaHasta = json.getString("fecha_hasta");
                        JSONArray tickets = json.getJSONArray("tickets");
                        for(int i = 0; i < tickets.length(); i++) {
                            JSONObject o = tickets.getJSONObject(i);
                            WinningTicketStore.add(new WinningTicket(o.getString("ticket"), o.getString("valor"), o.getString("fecha")));
                        }

                        // An empty ticket list gives the not-winner message instead of the dialog.
                        if(WinningTicketStore.size() == 0) {
                            DialogHelper.showInfo(Strings.getStringById(R.string.ticket_not_winner));
                            return;
                        }

                        WinningTicketsAdapter adapter = new WinningTicketsAdapter();
                        MaterialDialog alert = new MaterialDialog.Builder(App.getActivity())
                                .icon(new IconicsDrawable(App.getActivity(),
                                        FontAwesome.Icon.faw_ticket_alt)
                                        .colorRes(Theme.getThemeColorRes()).actionBar())
                                .title(R.string.ticketes_ganadores)
                                .adapter(adapter, null)
                                .positiveText(R.string.str_print)
                                .negativeText(R.string.str_close)
                                .negativeColorRes(R.color.grey_600)
                                .positiveColorRes(Theme.getThemeColorRes())
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The dialog closes before the report is written.
                                        // WinningTicketStore.getItems() is read at click time, so
                                        // the report uses whatever the store holds when the button
                                        // is pressed.
                                        dialog.dismiss();
                                        WinnersReport winnersReport = new WinnersReport(fechaDesde, fechaHasta, WinningTicketStore.getItems());
                                        winnersReport.writeReport();
                                    }
                                })
                                .build();

                        RecyclerView r = alert.getRecyclerView();
                        r.addItemDecoration(new DividerItemDecoration(r.getContext(), LinearLayout.VERTICAL));
                        alert.show();
                    } else {
                        DialogHelper.showErrorDialog(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                }
            }
        });
    }

    /**
     * Sends APP_BALANCE with detallado 0. The show flag picks sendQuery over sendRequest:
     * onActivityCreated passes false for the first load, and the search item passes true.
     */
    public void requestBalance(boolean show) {
        JSONObject balance_request = new JSONObject();
        try {
            balance_request.put("action", "APP_BALANCE");
            balance_request.put("detallado", 0);
            if(show) {
                ServerManager.sendQuery(balance_request);
            } else {
                ServerManager.sendRequest(balance_request);
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Sends PAGOS_DEUDAS_VENDEDOR through sendQuery with no other fields.
     */
    public void requestDebtPayments() {
        JSONObject request = new JSONObject();
        try {
            request.put("action", "PAGOS_DEUDAS_VENDEDOR");
            ServerManager.sendQuery(request);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Same as requestBalance except that detallado is 1, e.g.
     * {"action":"APP_BALANCE","detallado":1}.
     */
    public void requestDetailedBalance(boolean show) {
        JSONObject balance_request = new JSONObject();
        try {
            balance_request.put("action", "APP_BALANCE");
            balance_request.put("detallado", 1);
            if(show) {
                ServerManager.sendQuery(balance_request);
            } else {
                ServerManager.sendRequest(balance_request);
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Sends APP_TICKETS_GANADORES with no date fields. showWinningTickets later reads the date
     * range from the reply's fecha_desde and fecha_hasta.
     */
    public void requestWinningTickets() {
        JSONObject request = new JSONObject();
        try {
            request.put("action", "APP_TICKETS_GANADORES");
            ServerManager.sendQuery(request);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Runs after onCreateView, so rootView is already set for the view lookups below.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        App.setSessionId("balance");
        Theme.applyThemeToLabels();
        getActivity().setTitle(Strings.getStringById(R.string.str_balance));

        // The stores are reset each time the screen opens, so the lists start empty until new
        // replies arrive.
        WinningTicketStore.init();
        PaymentDebtStore.init();
        DailySalesStore.init();
        // The balance has no per-lottery rows: CuadrePrinter must not print the ones of the last
        // cuadre.
        LotteryResumeStore.init();

        // Binds the static labels. fillBalance writes to all of them, so binding must be done
        // before a balance reply is rendered.
        companyName = rootView.findViewById(R.id.empresa_nombre);
        companySlogan = rootView.findViewById(R.id.empresa_eslogan);
        dateLabel = rootView.findViewById(R.id.fecha);
        sellerLabel = rootView.findViewById(R.id.vendedor);
        rechargesLabel = rootView.findViewById(R.id.recargas);
        salesLabel = rootView.findViewById(R.id.ventas);
        prizesLabel = rootView.findViewById(R.id.premios);
        resultLabel = rootView.findViewById(R.id.resultado);
        prizePaymentsLabel = rootView.findViewById(R.id.pagos_premios);
        loansLabel = rootView.findViewById(R.id.prestamos);
        previousDebtLabel = rootView.findViewById(R.id.deuda_anterior);
        subtotalLabel = rootView.findViewById(R.id.subtotal);
        salesCommissionLabel = rootView.findViewById(R.id.comision_ventas);
        rechargeCommissionLabel = rootView.findViewById(R.id.comision_recargas);
        debtPaymentsLabel = rootView.findViewById(R.id.pagos_deudas);
        balanceLabel = rootView.findViewById(R.id.balance);
        commissionLabel = rootView.findViewById(R.id.balance_fecha);

        // Sent last, after every label is bound, which fillBalance needs.
        requestBalance(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_balance, menu);
        // Stores this menu in Main's static field, replacing any menu stored there before.
        Main.sideMenu = menu;

        // Icons are set by position, so indexes 0 to 4 must match the item order in menu_balance.
        menu.getItem(0).setIcon(new IconicsDrawable(App.getActivity(),
                FontAwesome.Icon.faw_search)
                .colorRes(R.color.white).actionBar());

        menu.getItem(1).setIcon(new IconicsDrawable(App.getActivity(),
                FontAwesome.Icon.faw_search_plus)
                .colorRes(R.color.white).actionBar());

        menu.getItem(2).setIcon(new IconicsDrawable(App.getActivity(),
                FontAwesome.Icon.faw_print)
                .colorRes(R.color.white).actionBar());

        menu.getItem(3).setIcon(new IconicsDrawable(App.getActivity(),
                FontAwesome.Icon.faw_ticket_alt)
                .colorRes(R.color.white).actionBar());

        menu.getItem(4).setIcon(new IconicsDrawable(App.getActivity(),
                FontAwesome.Icon.faw_money_bill)
                .colorRes(R.color.white).actionBar());

    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored statically so the static handlers and onActivityCreated can find views.
        // setHasOptionsMenu makes the framework call onCreateOptionsMenu for this fragment.
        rootView = (ScrollView)inflater.inflate(R.layout.fragment_balance, container, false);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps each of the five menu ids to an action. icon_pagos_deudas calls
        // requestWinningTickets, icon_deudas calls requestDebtPayments, and any other id goes to
        // the superclass.
        switch(item.getItemId()) {
            case R.id.icon_pagos_deudas:
                requestWinningTickets();
                return true;
            case R.id.icon_deudas:
                requestDebtPayments();
                return true;
            case R.id.icon_search:
                requestBalance(true);
                return true;
            case R.id.icon_search_detallado:
                requestDetailedBalance(true);
                return true;
            case R.id.icon_print:
                printReport();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
