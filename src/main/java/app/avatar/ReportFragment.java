/*
 * Fetches a sales report for a chosen date range and draws it into the report screen. onCreateView
 * inflates the layout into the static reportRootView and sets both ends of the range to today.
 * onActivityCreated then binds the static labels, wires the date fields to pickers and sends the
 * first request. onDateSet stores a picked date and rewrites its field, and requestReport sends
 * the two field texts to the server. The static showReport fills the labels and rebuilds both
 * lists from a server result, so it depends on the static views bound by an earlier
 * onActivityCreated.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.core.Theme;
import app.model.Company;
import app.model.Seller;
import app.model.entry.DailySalesEntry;
import app.model.entry.LotteryResumeEntry;
import app.report.SalesSummary;
import app.server.net.ServerManager;
import app.store.DailySalesStore;
import app.store.LotteryResumeStore;
import app.ticket.print.ReportPrinter;
import app.util.LogUtils;
import app.util.TimeUtils;

import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragmento de reportes de ventas
 */
public class ReportFragment extends Fragment implements DatePickerDialog.OnDateSetListener {
	
	/**
	 * Static so that the static showReport can reach it; it is assigned in onCreateView and
	 * replaced each time the view is recreated.
	 */
	public static ScrollView reportRootView;
	
	/**
	 * Date range chosen in the pickers; months are zero-based as the picker passes them, and only
	 * the text in the fields adds 1.
	 */
	public int fromYear;
	public int fromMonth;
	public int fromDay;
	public int toYear;
	public int toMonth;
	public int toDay;
	
	/**
	 * Hold the range as dd/MM/yyyy text; requestReport sends this text, not the int fields.
	 */
	public EditText fromDateField;
	public EditText toDateField;
	
	/**
	 * Labels de los datos resumen
	 */
		
	public static TextView companyNameView;
	public static TextView companyTaglineView;
	public static TextView dateView;
	public static TextView sellerView;
	public static TextView rechargesView;
	public static TextView salesView;
	public static TextView prizesView;
	public static TextView resultView;
	public static TextView prizePaymentsView;
	public static TextView loansView;
	public static TextView previousDebtView;
	public static TextView subtotalView;
	public static TextView salesCommissionView;
	public static TextView rechargeCommissionView;
	public static TextView debtPaymentsView;
	public static TextView balanceView;
	public static TextView commissionValueView;
	
	/**
	 * Dibuja el reporte en pantalla desde los datos enviados por el servidor
	 * 
	 * @param result Datos del servidor
	 */
	public static void showReport(final JSONObject result) {
		// Only the view updates are posted to the UI thread; dismissAlert runs on whichever thread
		// calls showReport.
		DialogHelper.dismissAlert();
		App.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				try {
					// A result without success true shows its msg and returns, so the lists below
					// keep their previous rows. Any missing key throws JSONException, which the
					// catch only logs, so whatever was already updated stays on screen.
					if(result.getBoolean("success")) {
						SalesSummary.loadFromJson(result);

						companyNameView.setText(Company.getName());
						companyTaglineView.setText(Company.getSlogan());
						sellerView.setText(Strings.getStringById(R.string.str_vendedor) + ": " + Seller.getInstance().getName());
						dateView.setText(SalesSummary.date);
						rechargesView.setText(SalesSummary.rechargesTotal);
						salesView.setText(SalesSummary.sales);
						prizesView.setText(SalesSummary.prizes);
						resultView.setText(SalesSummary.result);
						salesCommissionView.setText(SalesSummary.commission);
						rechargeCommissionView.setText(SalesSummary.rechargeCommission);						
						// Only totalCommission gets a dollar sign here; the other amounts are
						// shown exactly as the strings SalesSummary holds.
						commissionValueView.setText("$" + SalesSummary.totalCommission);
						
						// Track the recharges row in the interface
						
						View recargasLayout = reportRootView.findViewById(R.id.recargas_box);
						
						// With recharges, both recharge rows show and the commission label names
						// sales commission; without them both rows are gone and the label reads as
						// plain commission.
						if(SalesSummary.hasRecharges) {
							recargasLayout.setVisibility(View.VISIBLE);
							reportRootView.findViewById(R.id.comision_recargas_box).setVisibility(View.VISIBLE);
							((TextView) reportRootView.findViewById(R.id.comision_ventas_label)).setText(Strings.getStringById(R.string.cuadre_comision_ventas));
						}
						else {
							recargasLayout.setVisibility(View.GONE);
							reportRootView.findViewById(R.id.comision_recargas_box).setVisibility(View.GONE);
							((TextView) reportRootView.findViewById(R.id.comision_ventas_label)).setText(Strings.getStringById(R.string.str_comision));
						}
					}
					else {
						DialogHelper.showErrorDialog(result.getString("msg"));
						return;
					}
					
					// List the lottery summary
					
					LotteryResumeStore.init();
					
					JSONArray data = result.getJSONArray("resumen_loterias");					
					for(int index = 0; index < data.length(); index++) {
						JSONObject lottery = data.getJSONObject(index);
						LotteryResumeStore.add(new LotteryResumeEntry(
                               lottery.getString("loteria"),
                               lottery.getString("ventas"),
                               lottery.getString("comision"),
                               lottery.getString("premios"),
                               lottery.getString("balance")));
					}
						
					// The lists are looked up through App.getActivity() rather than
					// reportRootView; removeAllViews drops rows from any earlier report before the
					// new ones are inflated.
					LinearLayout listView = (LinearLayout) App.getActivity().findViewById(R.id.resumen_loterias_list);
					listView.removeAllViews();
			
					for(int index = 0; index < LotteryResumeStore.size(); index++) {
						LotteryResumeEntry entry = LotteryResumeStore.get(index);
						View child = LayoutInflater.from(App.getActivity()).inflate(R.layout.cuadre_resumen_loterias_row, null);
						((TextView) child.findViewById(R.id.loteria)).setText(entry.getLottery());
						((TextView) child.findViewById(R.id.valor_venta)).setText(entry.getSales());
						((TextView) child.findViewById(R.id.valor_comision)).setText(entry.getCommission());
						((TextView) child.findViewById(R.id.valor_premios)).setText(entry.getPrizes());
						((TextView) child.findViewById(R.id.valor_balance)).setText(entry.getBalance());						
						listView.addView(child);
					}	
					
					// List the sales summary by date

					DailySalesStore.clear();		
					
					// The daily store is emptied with clear() here, while init() is called once in
					// onActivityCreated. Each day row must carry fecha, ventas, premios and
					// balance as strings.
					data = result.getJSONArray("resumen_dias");					
					for(int index = 0; index < data.length(); index++) {
						JSONObject salesRow = data.getJSONObject(index);
						DailySalesStore.add(new DailySalesEntry(
                               salesRow.getString("fecha"),
                               salesRow.getString("ventas"),
                               salesRow.getString("premios"),
                               salesRow.getString("balance")));
					}
						
					listView = (LinearLayout) App.getActivity().findViewById(R.id.detalle_ventas_list);
					listView.removeAllViews();
			
					for(int index = 0; index < DailySalesStore.size(); index++) {
						DailySalesEntry entry = DailySalesStore.get(index);
						View child = LayoutInflater.from(App.getActivity()).inflate(R.layout.cuadre_detalle_ventas_row, null);
						((TextView) child.findViewById(R.id.ventas_fecha)).setText(entry.getDate());
						((TextView) child.findViewById(R.id.ventas_ventas)).setText(entry.getSales());
						((TextView) child.findViewById(R.id.ventas_premios)).setText(entry.getPrizes());
						((TextView) child.findViewById(R.id.ventas_resultado)).setText(entry.getBalance());						
						listView.addView(child);
					}						
				}
				catch(JSONException ex) {
					ex.printStackTrace();
					LogUtils.logJsonException(ex);
				}
			}
		});		
	}

	/**
	 * Establece la fecha de la fecha desde en la interfaz
	 * 
	 * @param year año
	 * @param monthOfYear mes (1-12)
	 * @param dayOfMonth día del mes
	 */
	private void setFromDateText(int year, int monthOfYear, int dayOfMonth) {
		// Zero-pads day and month to two digits and writes dd/MM/yyyy; for example, day 5 and
		// month 3 become 05/03 followed by a slash and the year. Callers pass the month already
		// converted to 1-12.
		String day = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
		String month = monthOfYear < 10 ? "0" + monthOfYear : monthOfYear + "";
		fromDateField.setText(day + "/" + month + "/" + year);
	}
	
	/**
	 * Same formatting as setFromDateText, written into the to-date field.
	 */
	private void setToDateText(int year, int monthOfYear, int dayOfMonth) {
		String day = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
		String month = monthOfYear < 10 ? "0" + monthOfYear : monthOfYear + "";
		toDateField.setText(day + "/" + month +"/" + year);
	}

	/**
	 * Envía el reporte a imprimir
	 */
	public void printReport() {
		new ReportPrinter().print();
	}

	/**
	 * These static accessors read the current range from the given fragment. The picker listeners
	 * call them when a picker opens, so it starts on the last chosen date.
	 */
	public static int getFromYear(ReportFragment param) {
		return param.fromYear;
	}
	
	public static int getFromMonth(ReportFragment param) {
		return param.fromMonth;
	}
	
	public static int getFromDay(ReportFragment param) {
		return param.fromDay;
	}
	
	public static int getToYear(ReportFragment param) {
		return param.toYear;
	}
	
	public static int getToMonth(ReportFragment param) {
		return param.toMonth;
	}
	
	public static int getToDay(ReportFragment param) {
		return param.toDay;
	}
	
	/**
	 * Recibe la fecha elegida en el selector de fechas
	 */
	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear,	int dayOfMonth) {
		// The tag given to show() in the field click listeners picks the target, and any tag other
		// than pickerFrom updates the to-date. The picker month is zero-based, so 1 is added only
		// for the text; for example, monthOfYear 0 is shown as 01.
		if(view.getTag().equals("pickerFrom")) {
			fromYear = year;
			fromMonth = monthOfYear;
			fromDay = dayOfMonth;
			setFromDateText(fromYear, fromMonth + 1, fromDay);
		}
		else {
			toYear = year;
			toMonth = monthOfYear;
			toDay = dayOfMonth;
			setToDateText(toYear, toMonth + 1, toDay);
		}
	}
	
	/**
	 * Solicita el reporte de ventas al servidor
	 */
	public void requestReport(boolean showProgressDialog) {
		// Dates go out as the field text in dd/MM/yyyy, so the fields must already be bound by
		// onActivityCreated. The flag picks ServerManager.sendQuery when true and sendRequest when
		// false. A JSONException from put is only logged, and nothing is sent.
		JSONObject request = new JSONObject();
		
		try {
			request.put("action", "APP_REPORTE");
			request.put("fecha_desde", fromDateField.getText().toString());
			request.put("fecha_hasta", toDateField.getText().toString());
			
			if(showProgressDialog) {
				ServerManager.sendQuery(request);
			}
			else {
				ServerManager.sendRequest(request);
			}
		}
		catch(JSONException ex) {
			LogUtils.logJsonException(ex);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		App.setSessionId("cuadre");
		Theme.applyThemeToLabels();
		getActivity().setTitle(Strings.getStringById(R.string.str_reportes));
		
		// The daily store is initialised once per activity creation; showReport later only clears
		// and refills it.
		DailySalesStore.init();
		
		// reportRootView must already be set by onCreateView, which runs before this callback.
		fromDateField = (EditText) reportRootView.findViewById(R.id.fecha_desde);
		toDateField = (EditText) reportRootView.findViewById(R.id.fecha_hasta);
		
		// TYPE_NULL keeps the soft keyboard from editing the dates, so they change only through
		// the pickers opened on click.
		fromDateField.setInputType(InputType.TYPE_NULL);
		toDateField.setInputType(InputType.TYPE_NULL);
		
		companyNameView = (TextView) reportRootView.findViewById(R.id.empresa_nombre);		
		companyTaglineView = (TextView) reportRootView.findViewById(R.id.empresa_eslogan);
		dateView = (TextView) reportRootView.findViewById(R.id.fecha);
		sellerView = (TextView) reportRootView.findViewById(R.id.vendedor);
		rechargesView = (TextView) reportRootView.findViewById(R.id.recargas);
		salesView = (TextView) reportRootView.findViewById(R.id.ventas);
		prizesView = (TextView) reportRootView.findViewById(R.id.premios);
		resultView = (TextView) reportRootView.findViewById(R.id.resultado);
		prizePaymentsView = (TextView) reportRootView.findViewById(R.id.pagos_premios);
		loansView = (TextView) reportRootView.findViewById(R.id.prestamos);
		previousDebtView = (TextView) reportRootView.findViewById(R.id.deuda_anterior);
		subtotalView = (TextView) reportRootView.findViewById(R.id.subtotal);
		salesCommissionView = (TextView) reportRootView.findViewById(R.id.comision_ventas);
		rechargeCommissionView = (TextView) reportRootView.findViewById(R.id.comision_recargas);
		debtPaymentsView = (TextView) reportRootView.findViewById(R.id.pagos_deudas);
		balanceView = (TextView) reportRootView.findViewById(R.id.balance);
		commissionValueView = (TextView) reportRootView.findViewById(R.id.valor_comision);
		
		// Shows the dates set in onCreateView. Both ends start on the same day, and the stored
		// zero-based month is shifted by 1 for display.
		setFromDateText(fromYear, fromMonth+1, fromDay);
		setToDateText(toYear, toMonth+1, toDay);
		
		fromDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the stored from-date and reports back to this fragment
				// through onDateSet.
				DatePickerDialog dpd = DatePickerDialog.newInstance(
						ReportFragment.this, 
						getFromYear(ReportFragment.this), 
						getFromMonth(ReportFragment.this), 
						getFromDay(ReportFragment.this));
				dpd.setAccentColor(Theme.getPrimaryColor());
				// The tag passed here is what onDateSet compares to choose the from or to date.
				dpd.show(getActivity().getFragmentManager(), "pickerFrom");				
			}
		});
		
		toDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dpd = DatePickerDialog.newInstance(
						ReportFragment.this,
						getToYear(ReportFragment.this), 
						getToMonth(ReportFragment.this), 
						getToDay(ReportFragment.this));
				
				dpd.setAccentColor(Theme.getPrimaryColor());
				dpd.show(getActivity().getFragmentManager(), "pickerTo");				
			}
		});
		
		// The first request goes out only after the fields hold text, and it uses sendRequest
		// rather than the search path.
		requestReport(false);
	}
	
	/**
	 * Inicializa el menú de opciones que mostrará los botones disponibles para trabajar con el fragmento
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_reportes, menu);
		Main.sideMenu = menu;
		// The icon calls assume menu_reportes has at least two items, with search first and print
		// second.
		menu.getItem(0).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_search).colorRes(R.color.white).actionBar());
		menu.getItem(1).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_print).colorRes(R.color.white).actionBar());		
	}
	
	/**
	 * Se ejecuta cuando se crea la vista del fragmento
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to container, and stored in the static field before any other
		// callback reads it.
		reportRootView = (ScrollView) inflater.inflate(R.layout.fragment_reportes, container, false);
		setHasOptionsMenu(true);
		// Both ends of the range start at today. TimeUtils.currentMonth() minus 1 gives the
		// zero-based month the picker expects, and the display adds 1 back, so the field shows
		// currentMonth() again.
		fromYear = toYear = TimeUtils.currentYear();
		fromMonth = toMonth = TimeUtils.currentMonth() - 1;
		fromDay = toDay = TimeUtils.dayOfMonth();
		return reportRootView;
	}
	
	/**
	 * Maneja las pulsaciones sobre los botones del menú sandwich
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search sends the report request with the flag true, and print hands off to
		// ReportPrinter. Other items fall through to the default handling.
		switch(item.getItemId()) {
			case R.id.icon_search:
				requestReport(true);
				return true;
				
			case R.id.icon_print:
				printReport();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
