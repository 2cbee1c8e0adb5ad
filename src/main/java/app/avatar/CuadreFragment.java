/*
 * Drives the seller's daily balance screen: the fragment inflates its layout, binds every summary
 * label into static fields, then sends an APP_CUADRE message to the server. The static show
 * methods take a server reply object and post their work to the UI thread. There they fill the
 * static stores and either write into the bound views or open a list dialog. Because the labels
 * and rootView are static and are only set by onCreateView and onActivityCreated, showCuadre needs
 * both to have run for the current view. The menu re-sends the balance request as a query or
 * prints it.
 */
package app.avatar;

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

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.core.Theme;
import app.model.Company;
import app.model.Seller;
import app.model.entry.DailySalesEntry;
import app.model.entry.LotteryResumeEntry;
import app.model.entry.PaymentDebt;
import app.model.entry.PrizePaymentEntry;
import app.model.entry.WinningTicket;
import app.report.DailySummary;
import app.store.PaymentDebtStore;
import app.store.PrizePaymentStore;
import app.store.WinningTicketStore;
import app.store.DailySalesStore;
import app.store.LotteryResumeStore;
import app.ticket.print.CuadrePrinter;
import app.ticket.print.WinnersReport;
import app.server.net.ServerManager;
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

import androidx.annotation.NonNull;

public class CuadreFragment extends Fragment {
	/**
	 * Static so the static reply handlers can reach the views without a fragment instance; each is
	 * assigned in onActivityCreated and always points at the most recently created view.
	 */
	public static TextView companyName;
	public static TextView companySlogan;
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
	public static TextView commissionLabel;
	/**
	 * Set in onCreateView; label lookups and the section boxes in showCuadre are resolved against
	 * it.
	 */
	public static ScrollView rootView;
	
	/**
	 * Runs on the UI thread through runOnUiThread, so callers may be on any thread. A false
	 * success shows the reply's msg in an error dialog. Otherwise the pagos array replaces
	 * PaymentDebtStore's contents, and the list opens in a dialog. A missing key throws
	 * JSONException, which is only logged: no dialog appears, and any entries parsed before the
	 * failure stay in the store.
	 */
	public static void showPaymentsDialog(final JSONObject resultObject) {
		App.getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				if (resultObject.getBoolean("success")) {
					// Clearing first keeps repeated replies from piling up duplicate entries in
					// the shared store.
					PaymentDebtStore.clear();
					
					JSONArray arr = resultObject.getJSONArray("pagos");
					for(int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						
						PaymentDebtStore.add(new PaymentDebt(
								obj.getString("monto"),
								obj.getString("fecha")
						));
					}
					
					// An empty or absent-of-rows pagos array ends with an info message instead of
					// an empty dialog.
					if(PaymentDebtStore.size() == 0) {
						DialogHelper.showInfo(Strings.getStringById(R.string.str_error_no_data));
						return;
					}
					
					PaymentsAdapter dialogAdapter = new PaymentsAdapter();
					
					MaterialDialog dialog = new MaterialDialog.Builder(App.getActivity())
							.icon(new IconicsDrawable(App.getActivity(),
									FontAwesome.Icon.faw_money_bill).colorRes(Theme.getThemeColorRes()).actionBar())
							.title(R.string.pagos_deudas)
							.adapter(dialogAdapter, null)
							.positiveText(R.string.str_close)
							.build();
					
					// The recycler view exists only after build(), so the row divider is added
					// between build and show.
					RecyclerView recyclerView = dialog.getRecyclerView();
					recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
					dialog.show();
				} else {
					DialogHelper.showErrorDialog(resultObject.getString("msg"));
				}
			} catch (JSONException e) {
				LogUtils.logJsonException(e);
			}
			}});
	}
	
	/**
	 * Dismisses the pending alert on the calling thread, then does all view work on the UI thread.
	 * DailySummary.loadFromJson must come first, because every label below reads DailySummary's
	 * fields. On a JSON error the update stops where it failed, and sections already written keep
	 * their new values while later ones keep the old.
	 */
	public static void showCuadre(final JSONObject resultObject) {
		DialogHelper.dismissAlert();
		
		App.getActivity().runOnUiThread(new Runnable() { public void run() {
		try {
			if (resultObject.getBoolean("success")) {
				DailySummary.loadFromJson(resultObject);
				
				CuadreFragment.companyName.setText(Company.getName());
				CuadreFragment.companySlogan.setText(Company.getSlogan());
				CuadreFragment.dateLabel.setText(DailySummary.date);
				CuadreFragment.sellerLabel.setText(Strings.getStringById(R.string.str_vendedor)
						+ ": " + Seller.getInstance().getName());
				CuadreFragment.rechargesLabel.setText(DailySummary.rechargesTotal);
				CuadreFragment.salesLabel.setText(DailySummary.sales);
				CuadreFragment.prizesLabel.setText(DailySummary.prizes);
				CuadreFragment.resultLabel.setText(DailySummary.result);
				CuadreFragment.prizePaymentsLabel.setText(DailySummary.prizePayments);
				CuadreFragment.loansLabel.setText(DailySummary.loans);
				CuadreFragment.previousDebtLabel.setText(DailySummary.previousDebt);
				CuadreFragment.subtotalLabel.setText(DailySummary.subtotal);
				CuadreFragment.salesCommissionLabel.setText(DailySummary.salesCommission);
				CuadreFragment.rechargeCommissionLabel.setText(DailySummary.rechargeCommission);
				CuadreFragment.debtPaymentsLabel.setText(DailySummary.debtPayments);
				CuadreFragment.balanceLabel.setText(DailySummary.balance);
				// Only the commission gets a currency prefix; for example a commission of "150.00"
				// is shown as "$150.00", while the other values are shown exactly as the server
				// sent them.
				CuadreFragment.commissionLabel.setText("$" + DailySummary.commission);
				
				// Explorar los elementos a mostrar:

				// Recargas telefonicas:
				View recargasBox = CuadreFragment.rootView.findViewById(R.id.recargas_box);
				// Each has_ flag is mandatory: getBoolean throws if it is missing, which aborts
				// the rest of the update after the labels above were already set.
				boolean has_recargas = resultObject.getBoolean("has_recargas");
				if (has_recargas) {
					recargasBox.setVisibility(View.VISIBLE);
				} else {
					recargasBox.setVisibility(View.GONE);
				}
				
				// Comision por recarga telefonica:
				View comisionRecargasBox = CuadreFragment.rootView.findViewById(R.id.comision_recargas_box);
				boolean has_comision_recargas = resultObject.getBoolean("has_comision_recargas");
				if (has_comision_recargas) {
					comisionRecargasBox.setVisibility(View.VISIBLE);
				} else {
					comisionRecargasBox.setVisibility(View.GONE);
				}
				
				// Comision por ventas:
				View comisionVentasBox = CuadreFragment.rootView.findViewById(R.id.comision_ventas_box);
				boolean has_comision_ventas = resultObject.getBoolean("has_comision_ventas");
				if (has_comision_ventas) {
					comisionVentasBox.setVisibility(View.VISIBLE);
				} else {
					comisionVentasBox.setVisibility(View.GONE);
				}
				
				// Pagos premios:
				View pagosPremiosBox = CuadreFragment.rootView.findViewById(R.id.pagos_premios_box);
				boolean has_pagos_premios = resultObject.getBoolean("has_pagos_premios");
				if (has_pagos_premios) {
					pagosPremiosBox.setVisibility(View.VISIBLE);
				} else {
					pagosPremiosBox.setVisibility(View.GONE);
				}
				
				// Prestamos:
				View prestamosBox = CuadreFragment.rootView.findViewById(R.id.prestamos_box);
				boolean has_prestamos = resultObject.getBoolean("has_prestamos");
				if (has_prestamos) {
					prestamosBox.setVisibility(View.VISIBLE);
				} else {
					prestamosBox.setVisibility(View.GONE);
				}
				
				// Pagos deudas
				View pagosDeudasBox = CuadreFragment.rootView.findViewById(R.id.pagos_deudas_box);
				boolean has_pagos_deudas = resultObject.getBoolean("has_pagos_deudas");
				if (has_pagos_deudas) {
					pagosDeudasBox.setVisibility(View.VISIBLE);
				} else {
					pagosDeudasBox.setVisibility(View.GONE);
				}
				
				// Acumulando y listando el resumen de las loterias:
				LotteryResumeStore.init();
				// Each row needs all five string keys; the parsed rows are buffered in
				// LotteryResumeStore, which init resets beforehand, and are then rendered from the
				// store.
				JSONArray resumenArray = resultObject.getJSONArray("resumen_loterias");
				for (int i = 0; i < resumenArray.length(); i++) {
					JSONObject obj = resumenArray.getJSONObject(i);
					String nombre = obj.getString("loteria");
					String ventas = obj.getString("ventas");
					String comision = obj.getString("comision");
					String premios = obj.getString("premios");
					String balance = obj.getString("balance");
					
					LotteryResumeStore.add(new LotteryResumeEntry(nombre, ventas, comision, premios, balance));
				}
				
				// Mostrando tabla-resumen por loterias:
				LinearLayout linearLayoutResumenLoterias = (LinearLayout) App.getActivity()
						.findViewById(R.id.resumen_loterias_list);
				// Clearing old rows first means a refresh, such as a search query, replaces the
				// table instead of appending to it. The lists are looked up through the activity,
				// not rootView, so the fragment view must already be attached.
				linearLayoutResumenLoterias.removeAllViews();
				
				for (int i = 0; i < LotteryResumeStore.size(); i++) {
					LotteryResumeEntry resumen = LotteryResumeStore.get(i);
					LayoutInflater inflater = LayoutInflater.from(App.getActivity());
					// Inflated without a parent, so the row layout's own root layout parameters
					// are not applied before addView.
					View view = inflater.inflate(R.layout.cuadre_resumen_loterias_row, null);
					
					TextView view_loteria = (TextView) view.findViewById(R.id.loteria);
					TextView view_venta = (TextView) view.findViewById(R.id.valor_venta);
					TextView view_comision = (TextView) view.findViewById(R.id.valor_comision);
					TextView view_premios = (TextView) view.findViewById(R.id.valor_premios);
					TextView view_balance = (TextView) view.findViewById(R.id.valor_balance);
					
					view_loteria.setText(resumen.getLottery());
					view_venta.setText(resumen.getSales());
					view_comision.setText(resumen.getCommission());
					view_premios.setText(resumen.getPrizes());
					view_balance.setText(resumen.getBalance());
					
					linearLayoutResumenLoterias.addView(view);
				}
				
				// Explorar la lista de pagos de premios:
				PrizePaymentStore.init();
				// Each payment needs fecha and monto; PrizePaymentStore.init clears earlier
				// results before this loop.
				JSONArray pagos_premios_list = resultObject.getJSONArray("pagos_premios_list");
				for(int i = 0; i < pagos_premios_list.length(); i++) {
					JSONObject pagal = pagos_premios_list.getJSONObject(i);
					String fecha = pagal.getString("fecha");
					String monto = pagal.getString("monto");
					
					PrizePaymentStore.add(new PrizePaymentEntry(fecha, monto));
				}
				
				// mostrar en el UI esta lista de pagos premios:
				LinearLayout linearLayoutPagosPremios = (LinearLayout) App.getActivity()
						.findViewById(R.id.pagos_list);
				linearLayoutPagosPremios.removeAllViews();
				
				for (int i = 0; i < PrizePaymentStore.size(); i++) {
					PrizePaymentEntry pago = PrizePaymentStore.get(i);
					LayoutInflater inflater = LayoutInflater.from(App.getActivity());
					View view = inflater.inflate(R.layout.cuadre_puntos_row, null);
					TextView view_fecha = (TextView) view.findViewById(R.id.fecha);
					TextView view_valor = (TextView) view.findViewById(R.id.valor);
					view_fecha.setText(pago.getDate());
					view_valor.setText(pago.getAmount());
					linearLayoutPagosPremios.addView(view);
				}
				
				// With no prize payments the title, list and separator are all hidden together;
				// any payment makes all three visible again, so a later reply can restore them.
				if(PrizePaymentStore.size() == 0) {
					CuadreFragment.rootView.findViewById(R.id.pagos_list_title).setVisibility(View.GONE);
					CuadreFragment.rootView.findViewById(R.id.pagos_list).setVisibility(View.GONE);
					CuadreFragment.rootView.findViewById(R.id.pagos_list_hr).setVisibility(View.GONE);
				} else {
					CuadreFragment.rootView.findViewById(R.id.pagos_list_title).setVisibility(View.VISIBLE);
					CuadreFragment.rootView.findViewById(R.id.pagos_list).setVisibility(View.VISIBLE);
					CuadreFragment.rootView.findViewById(R.id.pagos_list_hr).setVisibility(View.VISIBLE);
				}
				
				// Mostrar tabla-resumen detalle ventas diarias:
				DailySalesStore.clear();
				
				// The daily rows need fecha, ventas, premios and balance. The store is emptied
				// with clear here, whereas the other stores in this method use init.
				JSONArray resumenArr = resultObject.getJSONArray("resumen_dias");
				for (int i = 0; i < resumenArr.length(); i++) {
					JSONObject res = resumenArr.getJSONObject(i);
					DailySalesStore.add(new DailySalesEntry(
						res.getString("fecha"),
						res.getString("ventas"),
						res.getString("premios"),
						res.getString("balance")
					));
				}
				
				LinearLayout linearLayoutDetalleVentas = (LinearLayout) App.getActivity()
						.findViewById(R.id.detalle_ventas_list);
				linearLayoutDetalleVentas.removeAllViews();
				
				for (int i = 0; i < DailySalesStore.size(); i++) {
					DailySalesEntry dia = DailySalesStore.get(i);
					
					LayoutInflater inflater = LayoutInflater.from(App.getActivity());
					View view = inflater.inflate(R.layout.cuadre_detalle_ventas_row, null);
					
					TextView view_fecha = (TextView) view.findViewById(R.id.ventas_fecha);
					TextView view_ventas = (TextView) view.findViewById(R.id.ventas_ventas);
					TextView view_premios = (TextView) view.findViewById(R.id.ventas_premios);
					TextView view_resultado = (TextView) view.findViewById(R.id.ventas_resultado);
					
					view_fecha.setText(dia.getDate());
					view_ventas.setText(dia.getSales());
					view_premios.setText(dia.getPrizes());
					view_resultado.setText(dia.getBalance());
					
					linearLayoutDetalleVentas.addView(view);
				}
			} else {
				// A false success leaves every view as it was and only shows the server's message.
				DialogHelper.showErrorDialog(resultObject.getString("msg"));
			}
		} catch (JSONException e) {
			// The exception is both printed and logged, and the remaining sections are skipped.
			e.printStackTrace();
			LogUtils.logJsonException(e);
		}
		}});
	}
	
	/**
	 * Refills WinningTicketStore from the tickets array and shows it in a dialog whose print
	 * button writes a winners report. An empty array shows the not-a-winner message instead of the
	 * dialog. fecha_desde and fecha_hasta are read before the loop and kept final so the click
	 * callback can use them.
	 */
	public static void showWinningTickets(final JSONObject resultObject) {
		App.getActivity().runOnUiThread(new Runnable() { public void run() {
		try {
			if(resultObject.getBoolean("success")) {
				WinningTicketStore.init();
				final String fecha_desde = resultObject.getString("fecha_desde");
				final String fecha_hasta = resultObject.getString("fecha_hasta");
				
				JSONArray arr = resultObject.getJSONArray("tickets");
				for(int i = 0; i < arr.length(); i++) {
					JSONObject row = arr.getJSONObject(i);
					String ticket = row.getString("ticket");
					String valor = row.getString("valor");
					String fecha = row.getString("fecha");
					
					WinningTicketStore.add(new WinningTicket(ticket, valor, fecha));
				}
				
				if (WinningTicketStore.size() == 0) {
					DialogHelper.showInfo(Strings.getStringById(R.string.ticket_not_winner));
					return;
				}
				
				// Adaptador de la lista de ganadores:
				WinningTicketsAdapter dialogAdapter = new WinningTicketsAdapter();
				
				MaterialDialog dialog = new MaterialDialog.Builder(App.getActivity())
						.icon(new IconicsDrawable(App.getActivity(),
								FontAwesome.Icon.faw_ticket_alt).colorRes(Theme.getThemeColorRes()).actionBar())
						.title(R.string.ticketes_ganadores)
						.adapter(dialogAdapter, null)
						.negativeText(R.string.str_close)
						.positiveText(R.string.str_print)
						.positiveColorRes(Theme.getThemeColorRes())
						.negativeColorRes(R.color.grey_600)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
		                    @Override
		                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
		                        // The dialog is closed before the report is written. The report
		                        // gets the store's items as they are at click time, so anything
		                        // that refills the store while the dialog is open changes what
		                        // gets printed.
		                        dialog.dismiss();
		                        new WinnersReport(
		                        		fecha_desde,
		                        		fecha_hasta,
		                        		WinningTicketStore.getItems()).writeReport();
		                    }
		                })
						.build();
				
				RecyclerView recyclerView = dialog.getRecyclerView();
				recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
				dialog.show();
			} else {
				DialogHelper.showErrorDialog(resultObject.getString("msg"));
			}
		} catch (JSONException e) {
			LogUtils.logJsonException(e);
		}
		}});
	}
	
	/**
	 * Invoked by the print menu item; nothing from this fragment's views is passed to the printer.
	 */
	public void printCuadre() { new CuadrePrinter().print(); }
	
	/**
	 * The payload carries only the action name. isQuery chooses ServerManager.sendQuery, used by
	 * the search item, over sendRequest, used on first display. A JSONException from put is only
	 * logged, and nothing is sent.
	 */
	public void requestCuadre(boolean isQuery) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", "APP_CUADRE");
			if (isQuery) {
				ServerManager.sendQuery(obj);
			} else {
				ServerManager.sendRequest(obj);
			}
		} catch (JSONException e) { LogUtils.logJsonException(e); }
	}
	
	/**
	 * Runs after onCreateView, so rootView is already inflated when the labels are bound here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Marks the current session as the balance screen before any request is sent.
		App.setSessionId("cuadre");
		
		Theme.applyThemeToLabels();
		
		getActivity().setTitle(Strings.getStringById(R.string.str_cuadre));
		
		// Resets the ticket, debt-payment and daily-sales stores so data from an earlier visit is
		// not shown. The lottery summary and prize-payment stores are reset only inside
		// showCuadre.
		WinningTicketStore.init();
		PaymentDebtStore.init();
		DailySalesStore.init();
		
		companyName = (TextView) rootView.findViewById(R.id.empresa_nombre);
		companySlogan = (TextView) rootView.findViewById(R.id.empresa_eslogan);
		dateLabel = (TextView) rootView.findViewById(R.id.fecha);
		sellerLabel = (TextView) rootView.findViewById(R.id.vendedor);
		rechargesLabel = (TextView) rootView.findViewById(R.id.recargas);
		salesLabel = (TextView) rootView.findViewById(R.id.ventas);
		prizesLabel = (TextView) rootView.findViewById(R.id.premios);
		resultLabel = (TextView) rootView.findViewById(R.id.resultado);
		prizePaymentsLabel = (TextView) rootView.findViewById(R.id.pagos_premios);
		loansLabel = (TextView) rootView.findViewById(R.id.prestamos);
		previousDebtLabel = (TextView) rootView.findViewById(R.id.deuda_anterior);
		subtotalLabel = (TextView) rootView.findViewById(R.id.subtotal);
		salesCommissionLabel = (TextView) rootView.findViewById(R.id.comision_ventas);
		rechargeCommissionLabel = (TextView) rootView.findViewById(R.id.comision_recargas);
		debtPaymentsLabel = (TextView) rootView.findViewById(R.id.pagos_deudas);
		balanceLabel = (TextView) rootView.findViewById(R.id.balance);
		// The commission text goes into the balance_fecha view, which is where showCuadre writes
		// the "$" amount.
		commissionLabel = (TextView) rootView.findViewById(R.id.balance_fecha);
		
		// Sent last, after every label is bound, because showCuadre writes to these static fields.
		requestCuadre(false);
	}
	
	/**
	 * Stores the menu in Main.sideMenu and sets icons by position. Index 0 gets the search icon
	 * and index 1 the print icon, so reordering items in menu_cuadre would mismatch icons and
	 * actions.
	 */
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_cuadre, menu);
		Main.sideMenu = menu;
		
		menu.getItem(0).setIcon(
				new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_search)
				.colorRes(R.color.white).actionBar());
		
		menu.getItem(1).setIcon(
				new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_print)
				.colorRes(R.color.white).actionBar());
	}
	
	/**
	 * Inflates with attachToRoot false, since the framework attaches the returned view.
	 * setHasOptionsMenu is required for onCreateOptionsMenu and onOptionsItemSelected to be called
	 * at all.
	 */
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ScrollView) inflater.inflate(R.layout.fragment_cuadre, container, false);
		setHasOptionsMenu(true);
		return rootView;
	}
	
	/**
	 * Search re-sends the balance as a query and print prints it. Both report the event as
	 * handled, and other ids fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.icon_search:
			requestCuadre(true);
			return true;
		case R.id.icon_print:
			printCuadre();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
