/*
 * Shows the seller's recharge screen: a grid of six phone carriers, each opening a recharge
 * dialog, plus a menu item that opens a full-screen sales report. The report dialog assigns the
 * static views and lists, then calls fetchRecharges, which sends the chosen date range with
 * ServerManager.sendRequest and shows a progress layout. showReport takes a JSON response object,
 * fills the recharge list and the per-carrier sales, and redraws the bar chart on the UI thread.
 * The carriers list, created in onCreateView, must exist before the dialog is built, because the
 * chart reads its six entries by index. The static views hold whatever the most recent dialog
 * assigned.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CarrierAdapter;
import app.adapter.RechargeAdapter;
import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.core.Theme;
import app.model.CarrierSales;
import app.model.RechargeItem;
import app.model.Seller;
import app.recharge.Recharge;
import app.server.net.ServerManager;
import app.settings.http.ApkUpdater;
import app.ticket.print.PrinterManager;
import app.util.AnimUtils;
import app.util.Dimens;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.util.LogUtils;
import app.util.TimeUtils;
import app.core.Dialogs;

import com.fmlottery.app.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.solrinex.app.Main;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the date picker callback so that both the from-date and to-date pickers report back
 * to this same fragment.
 */
public class ReportsFragment extends Fragment implements DatePickerDialog.OnDateSetListener
{
    public Activity activity;
    public View rootView;
    public ImageView searchButton;
    public EditText fromDateField, toDateField;
    public RecyclerView carrierList;
    public CarrierAdapter carrierAdapter;

    /**
     * These static fields are assigned only in showReportDialog, so the static chart, progress and
     * report methods need that dialog to have been built first.
     */
    public static RecyclerView reportList;
    public static RechargeAdapter reportAdapter;
    public static TextView salesTotal, commissionTotal;
    public static BarChart salesChart;
    public static LinearLayout progressLayout;
    /**
     * Base delay in milliseconds for showReportDelayed: the fade starts at this delay and the list
     * appears 300 ms later.
     */
    public static int animationDelay = 100;
    /**
     * This is the same list instance the RechargeAdapter was given, so showReport changes it in
     * place instead of replacing it.
     */
    public static List<RechargeItem> recharges;
    /**
     * Six carriers in a fixed order; index i matches chart x value i + 1 and the matching key
     * under "ventas" in the response.
     */
    public static List<CarrierSales> carriers;

    /**
     * Month fields are zero-based, as the picker reports them; one is added only when a month is
     * shown as text.
     */
    public int fromYear, fromMonth, fromDay;
    public int toYear, toMonth, toDay;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Either menu resource must define icon_reporte, because setIcon is called on the found
        // item without a check.
        int layout = Seller.isRechargeType() ? R.menu.menu_recargas2 : R.menu.menu_recargas;
        inflater.inflate(layout, menu);
        // Stores the inflated menu in Main.sideMenu so that code outside this fragment can reach
        // it.
        Main.sideMenu = menu;
        MenuItem item = menu.findItem(R.id.icon_reporte);
        item.setIcon(new IconicsDrawable(activity, FontAwesome.Icon.faw_chart_bar).colorRes(R.color.white).actionBar());
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.recargas_fragment, container, false);

        carrierList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // The column count of the grid comes from Dimens and depends on the activity.
        carrierList.setLayoutManager(new GridLayoutManager(getActivity(), Dimens.getColumnCount(getActivity())));
        carrierList.setHasFixedSize(true);

        // The order of these adds sets the index that createChartData and showReport rely on, for
        // example index 2 is viva.
        carriers = new ArrayList<CarrierSales>();
        carriers.add(new CarrierSales("claro", Strings.getStringById(R.string.telefonica_claro),
                R.drawable.telefonica_claro));
        carriers.add(new CarrierSales("orange", Strings.getStringById(R.string.telefonica_orange),
                R.drawable.telefonica_orange));
        carriers.add(new CarrierSales("viva", Strings.getStringById(R.string.telefonica_viva),
                R.drawable.telefonica_viva));
        carriers.add(new CarrierSales("tricom", Strings.getStringById(R.string.telefonica_tricom),
                R.drawable.telefonica_tricom));
        carriers.add(new CarrierSales("digicel", Strings.getStringById(R.string.telefonica_digicel),
                R.drawable.telefonica_digicel));
        carriers.add(new CarrierSales("natcom", Strings.getStringById(R.string.telefonica_natcom),
                R.drawable.telefonica_natcom));

        carrierAdapter = new CarrierAdapter(getActivity(), carriers);
        carrierList.setAdapter(carrierAdapter);
        // Tapping a carrier opens the make-recharge dialog with that carrier's code and null for
        // the other two arguments.
        carrierAdapter.setOnCarrierClickListener(new CarrierAdapter.OnCarrierClickListener() {
            @Override
            public void onCarrierClick(View v, CarrierSales carrier, int position) {
                Recharge.showMakeDialog(carrier.getCode(), null, null);
            }
        });

        // Both ends of the range start at today; one is subtracted because currentMonth is
        // one-based and these fields are zero-based.
        fromYear = toYear = TimeUtils.currentYear();
        fromMonth = toMonth = TimeUtils.currentMonth() - 1;
        fromDay = toDay = TimeUtils.dayOfMonth();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        App.setSessionId("recargas");
        Theme.applyThemeToLabels();

        getActivity().setTitle(Strings.getStringById(R.string.str_recargas));
    }

    /**
     * Expects a one-based month and zero-pads day and month, so day 5 of month 3 gives "05/03/"
     * followed by the year.
     */
    private void setFromDateText(int year, int month, int day) {
        String dayText = day < 10 ? "0" + day : day + "";
        String monthText = month < 10 ? "0" + month : month + "";
        fromDateField.setText(dayText + "/" + monthText + "/" + year);
    }

    private void setToDateText(int year, int month, int day) {
        String dayText = day < 10 ? "0" + day : day + "";
        String monthText = month < 10 ? "0" + month : month + "";
        toDateField.setText(dayText + "/" + monthText + "/" + year);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
        // The tag given to the picker in show picks the range end; any tag other than "pickerFrom"
        // updates the to-date.
        if (datePickerDialog.getTag().equals("pickerFrom")) {
            fromYear = year;
            fromMonth = month;
            fromDay = dayOfMonth;
            // The stored month stays zero-based, and only the text gets month + 1.
            setFromDateText(year, month + 1, dayOfMonth);
        } else {
            toYear = year;
            toMonth = month;
            toDay = dayOfMonth;
            setToDateText(year, month + 1, dayOfMonth);
        }

    }

    /**
     * Builds the report dialog on App.getActivity(), assigns the static views and lists that the
     * static methods use, shows the dialog and fetches data at once.
     */
    private void showReportDialog() {
        final Dialog dialog = new Dialog(App.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.recargas_reporte_dialog);
        dialog.setCancelable(true);
        // The layout params are copied from the window now but applied only after show, so the
        // dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        progressLayout = (LinearLayout)dialog.findViewById(R.id.lyt_progress);
        ((ProgressBar)progressLayout.findViewById(R.id.progress_bar)).getIndeterminateDrawable().setColorFilter(
                Theme.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);

        dialog.findViewById(R.id.lyt_header).setBackgroundColor(Theme.getPrimaryColor());

        reportList = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        reportList.setLayoutManager(new LinearLayoutManager(App.getActivity()));
        reportList.addItemDecoration(new DividerItemDecoration(App.getActivity(), LinearLayoutManager.VERTICAL));
        reportList.setHasFixedSize(true);

        // A fresh list and adapter are made on each open, and showReport later fills this list.
        recharges = new ArrayList<RechargeItem>();
        reportAdapter = new RechargeAdapter(App.getActivity(), recharges);
        reportList.setAdapter(reportAdapter);
        reportList.scrollToPosition(recharges.size() - 1);

        fromDateField = (EditText) dialog.findViewById(R.id.fecha_desde);
        toDateField = (EditText) dialog.findViewById(R.id.fecha_hasta);
        // TYPE_NULL keeps the keyboard away, so the date text changes only through the pickers and
        // onDateSet.
        fromDateField.setInputType(InputType.TYPE_NULL);
        toDateField.setInputType(InputType.TYPE_NULL);
        // The stored zero-based months are shifted to one-based text, which fetchRecharges later
        // sends as entered.
        setFromDateText(fromYear, fromMonth + 1, fromDay);
        setToDateText(toYear, toMonth + 1, toDay);

        fromDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker opens on the stored from-date, read through the static accessors
                // with the outer instance.
                DatePickerDialog picker = DatePickerDialog.newInstance(ReportsFragment.this,
                        getFromYear(ReportsFragment.this), getFromMonth(ReportsFragment.this),
                        getFromDay(ReportsFragment.this));
                picker.setAccentColor(Theme.getAccentColor());
                // This tag is what onDateSet compares with "pickerFrom".
                picker.show(getActivity().getFragmentManager(), "pickerFrom");
            }
        });

        toDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog picker = DatePickerDialog.newInstance(ReportsFragment.this,
                        getToYear(ReportsFragment.this), getToMonth(ReportsFragment.this),
                        getToDay(ReportsFragment.this));
                picker.setAccentColor(Theme.getAccentColor());
                // Any tag that is not "pickerFrom" falls into the else branch of onDateSet, so
                // this picker updates the to-date.
                picker.show(getActivity().getFragmentManager(), "pickerTo");
            }
        });

        searchButton = (ImageView) dialog.findViewById(R.id.consultar);
        searchButton.setBackground(new IconicsDrawable(App.getActivity(),
                FontAwesome.Icon.faw_search).color(Theme.getAccentColor()).actionBar());

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRecharges();
            }
        });

        salesTotal = (TextView) dialog.findViewById(R.id.text_ventas);
        // Shows "X" until a successful response sets the total.
        salesTotal.setText("X");
        commissionTotal = (TextView) dialog.findViewById(R.id.text_total_ventas);

        salesChart = (BarChart) dialog.findViewById(R.id.chart_reporte_recargas);
        salesChart.setDrawGridBackground(false);
        salesChart.setDrawBarShadow(false);
        salesChart.setHighlightFullBarEnabled(false);

        AxisBase rightAxis = salesChart.getAxisRight();
        rightAxis.setDrawGridLines(false);

        salesChart.getLegend().setEnabled(false);
        salesChart.getDescription().setText("");

        // The first chart is built from the carriers' current sales values, before any response
        // has arrived.
        salesChart.setData(createChartData());

        XAxis xAxis = salesChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setDrawLabels(true);
        xAxis.setDrawAxisLine(false);
        // x values 1..6 map to the carriers list
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Reverses the one-based x values of createChartData, so x = 3 reads carriers
                // index 2.
                return carriers.get((int) value - 1).getName();
            }
        });

        AxisBase leftAxis = salesChart.getAxisLeft();
        // The left axis starts at zero, so bars with no sales sit on the baseline.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Casting to int cuts off the fraction before US grouping, so 1234.7 becomes
                // "1,234".
                return NumberFormat.getNumberInstance(Locale.US).format((int) value);
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // Window attributes are set after show so that the full-screen width and height take
        // effect on the shown window.
        dialog.getWindow().setAttributes(lp);

        // Loads the report for the dates already in the fields, today's date on first open.
        fetchRecharges();
    }

    public static void refreshChart() {
        drawChart();
    }

    /**
     * Replaces the chart data with the current carrier sales, animates the bars over 2000 ms and
     * notifies the adapter that recharges changed.
     */
    public static void drawChart() {
        salesChart.setData(createChartData());
        salesChart.animateY(2000);
        salesChart.invalidate();
        reportAdapter.notifyDataSetChanged();
    }

    /**
     * Builds exactly six bars at x = 1 to 6 from carriers indices 0 to 5, so carriers must hold at
     * least six entries.
     */
    public static BarData createChartData() {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        entries.add(new BarEntry(1f, carriers.get(0).getSales()));
        entries.add(new BarEntry(2f, carriers.get(1).getSales()));
        entries.add(new BarEntry(3f, carriers.get(2).getSales()));
        entries.add(new BarEntry(4f, carriers.get(3).getSales()));
        entries.add(new BarEntry(5f, carriers.get(4).getSales()));
        entries.add(new BarEntry(6f, carriers.get(5).getSales()));
        BarDataSet dataSet = new BarDataSet(entries, "Bar");
        // MATERIAL_COLORS are applied across the bars in order.
        dataSet.setColors(ColorTemplate.MATERIAL_COLORS);
        dataSet.setValueTextColor(Color.BLACK);
        dataSet.setValueTextSize(10f);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return NumberFormat.getNumberInstance(Locale.US).format((int) value);
            }
        });
        BarData data = new BarData(dataSet);
        // With bars one x unit apart, a width of 0.75 leaves a gap of 0.25 between bars.
        data.setBarWidth(0.75f);

        return data;
    }

    /**
     * Only forwards to showReportDelayed.
     */
    public static void hideProgressDelayed() {
        showReportDelayed();
    }

    /**
     * Sets full opacity as well as visibility, and hides the list until showReportDelayed brings
     * it back.
     */
    public static void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.setAlpha(1);
        reportList.setVisibility(View.GONE);
    }

    /**
     * Posts two steps on a Handler bound to the calling thread's looper: the fade-out at
     * animationDelay (100 ms), then the list shown at 400 ms.
     */
    public static void showReportDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtils.fadeOut(ReportsFragment.getProgressLayout());
            }
        }, animationDelay);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ReportsFragment.getReportList().setVisibility(View.VISIBLE);
                // A new LinearLayoutManager is attached each time the list is shown again.
                ReportsFragment.getReportList().setLayoutManager(new LinearLayoutManager(App.getActivity()));
                ReportsFragment.getReportList().setHasFixedSize(true);
            }
        }, animationDelay + 300);
    }

    /**
     * Runs everything on the UI thread and starts hiding the progress before checking "success",
     * so the progress also goes away on failure.
     */
    public static void showReport(final JSONObject response) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    hideProgressDelayed();
                    if (response.getBoolean("success")) {

                        // Cleared before filling, so the list holds only the latest response,
                        // which drawChart then shows through the adapter.
                        recharges.clear();
                        JSONArray list = response.getJSONArray("recargas");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            // Only company, amount and date come from each row, and the other
                            // constructor arguments get null or 0.
                            RechargeItem recarga = new RechargeItem(null, obj.getString("compania"),
                                    obj.getString("monto"), null, 0, obj.getString("fecha"));
                            recharges.add(recarga);
                        }

                        // Each "ventas" key must exist; getInt throws JSONException on a missing
                        // key, which skips the rest of this block.
                        carriers.get(0).setSales(response.getJSONObject("ventas").getInt("claro"));
                        carriers.get(1).setSales(response.getJSONObject("ventas").getInt("orange"));
                        carriers.get(2).setSales(response.getJSONObject("ventas").getInt("viva"));
                        carriers.get(3).setSales(response.getJSONObject("ventas").getInt("tricom"));
                        carriers.get(4).setSales(response.getJSONObject("ventas").getInt("digicel"));
                        carriers.get(5).setSales(response.getJSONObject("ventas").getInt("natcom"));

                        // Totals are shown exactly as the server's strings, with no formatting
                        // here.
                        salesTotal.setText(response.getJSONObject("ventas").getString("total"));
                        commissionTotal.setText(response.getJSONObject("ventas").getString("comision"));

                        ReportsFragment.refreshChart();

                    } else {
                        // On failure, shows the server's "msg" and leaves the list, sales and
                        // chart as they were.
                        DialogHelper.showErrorDialog(response.getString("msg"));
                    }


                } catch (JSONException e) {
                    // After a parse error, any rows already added stay in recharges, but the chart
                    // is not redrawn.
                    LogUtils.logJsonException(e);
                }
            }
        });
    }

    /**
     * Sends the dates as the field text, day/month/year with zero-padding, so the dialog fields
     * must already be assigned.
     */
    public void fetchRecharges()
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "APP_RECARGAS_HISTORY");
            obj.put("fecha_desde", fromDateField.getText().toString());
            obj.put("fecha_hasta", toDateField.getText().toString());
            obj.put("detallado", 0);
            // The progress is shown before sending, and showReport hides it again.
            showProgress();
            ServerManager.sendRequest(obj);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled item returns true; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.icon_theme:
                Theme.showPalette();
                return true;
            case R.id.icon_printer:
                PrinterManager.printTest();
                return true;
            case R.id.icon_update:
                ApkUpdater.connectToServer();
                return true;
            case R.id.icon_void:
                Recharge.refreshList();
                return true;
            case R.id.icon_saldo:
                Recharge.loadBalance();
                return true;
            case R.id.icon_exit:
                Dialogs.confirmExit();
                return true;
            // Opens a new report dialog each time this item is chosen.
            case R.id.icon_reporte:
                showReportDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static accessors that take the fragment instance, used from the picker click listeners.
     */
    public static int getFromYear(ReportsFragment rf) {
        return rf.fromYear;
    }

    public static int getFromMonth(ReportsFragment rf) {
        return rf.fromMonth;
    }

    public static int getFromDay(ReportsFragment rf) {
        return rf.fromDay;
    }

    public static int getToYear(ReportsFragment rf) {
        return rf.toYear;
    }

    public static int getToMonth(ReportsFragment rf) {
        return rf.toMonth;
    }

    public static int getToDay(ReportsFragment rf) {
        return rf.toDay;
    }

    /**
     * Gives the delayed runnables access to the static views assigned by the latest dialog.
     */
    public static RecyclerView getReportList() {
        return reportList;
    }

    public static LinearLayout getProgressLayout() {
        return progressLayout;
    }

    /**
     * Returns the shared static lists themselves as raw Lists, so callers see later changes.
     */
    public static List getRecharges() {
        return recharges;
    }

    public static List getCarriers() {
        return carriers;
    }

}
