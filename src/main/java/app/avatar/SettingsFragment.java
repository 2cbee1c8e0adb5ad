/*
 * Lets the user pick a date, fetches that date's draw results from the server, lists them in a
 * RecyclerView and can print them. onCreateView sets today's date into year/month/day and creates
 * the shared list. onActivityCreated wires the views, shows the date and fetches at once.
 * fetchSorteos shows the progress view and sends APP_SORTEOS with the date text. The reply comes
 * back through the static loadSorteos, which refills the list and then, on the UI thread,
 * refreshes the adapter; after fixed delays it fades the progress view and reveals either the list
 * or the empty view.
 */
package app.avatar;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.sorteos.SorteosAdapter;
import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.core.Theme;
import app.server.net.ServerManager;
import app.ticket.print.PrinterManager;
import app.ticket.print.ResultsTicket;
import app.model.result.ResultLine;
import app.util.AnimUtils;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.util.LogUtils;
import app.util.TimeUtils;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    public static LinearLayout rootLayout;

    public EditText dateField;
    /**
     * month is kept zero-based, like the value the picker passes to onDateSet. onCreateView
     * subtracts one from TimeUtils.currentMonth(), and every display call adds one back.
     */
    public int year, month, day;
    public ImageView searchButton;

    /**
     * Created in onCreateView and handed to the adapter in onActivityCreated. loadSorteos clears
     * and refills this same list object, so the adapter sees the new entries.
     */
    public static List<ResultLine> sorteos;
    public static SorteosAdapter adapter;
    public static RecyclerView recyclerView;
    public static View emptyView;
    public static LinearLayout progressLayout;

    /**
     * Expects a one-based month. Day and month below 10 get a leading zero, giving day/month/year
     * text; for example day 7 and month 3 produce "07/03/" followed by the year.
     */
    private void updateDateField(int _year, int _month, int _day) {
        String dia = "";
        String mes = "";

        if (_day < 10) {
            dia = "0" + _day;
        } else {
            dia = _day + "";
        }

        if (_month < 10) {
            mes = "0" + _month;
        } else {
            mes = _month + "";
        }

        dateField.setText(dia + "/" + mes + "/" + _year);
    }

    /**
     * Returns silently when no printer is connected. It prints the trimmed date text with whatever
     * list was last loaded, so changing the date without searching prints the previous results
     * under the new date.
     */
    public void printSorteos() {
        if (!PrinterManager.isConnected()) {
            return;
        }

        String fecha = dateField.getText().toString().trim();

        new ResultsTicket(fecha, sorteos).print();
    }

    /**
     * Only stores the picked date and updates the field, adding one to the zero-based month.
     * Fetching waits for the search button.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int _year, int _month, int _day) {
        year = _year;
        month = _month;
        day = _day;

        updateDateField(_year, _month + 1, _day);
    }

    /**
     * The date is sent exactly as displayed, in day/month/year text. The progress view is shown
     * before sending so it is already visible when the reply arrives.
     */
    public void fetchSorteos() {
        JSONObject data = new JSONObject();

        try {
            data.put("action", "APP_SORTEOS");
            data.put("fecha", dateField.getText().toString());
            showLoading();
            ServerManager.sendRequest(data);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        App.setSessionId("sorteos");
        Theme.applyThemeToLabels();
        getActivity().setTitle(Strings.getStringById(R.string.str_sorteos));

        emptyView = rootLayout.findViewById(R.id.lytEmpty);

        progressLayout = (LinearLayout) rootLayout.findViewById(R.id.lytProgress);
        ProgressBar progressBar = (ProgressBar) progressLayout.findViewById(R.id.progressBar);
        // Tints the spinner with the theme's label color.
        progressBar.getIndeterminateDrawable().setColorFilter(Theme.getLabelColor(), PorterDuff.Mode.MULTIPLY);
        // Stays hidden until showLoading is called by fetchSorteos.
        progressLayout.setVisibility(View.GONE);
        // Uses the list created in onCreateView, so that method must have run first.
        adapter = new SorteosAdapter(getActivity(), sorteos);

        recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayout.VERTICAL));
        recyclerView.setAdapter(adapter);

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the stored year, zero-based month and day, so it reopens on
                // the last date picked.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(SettingsFragment.this, getYear(SettingsFragment.this), getMonth(SettingsFragment.this), getDay(SettingsFragment.this));
                datePickerDialog.setAccentColor(Theme.getPrimaryColor());
                datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
            }
        });

        searchButton = (ImageView) rootLayout.findViewById(R.id.consultar);
        searchButton.setBackground(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_search).color(Color.GRAY).actionBar());

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchSorteos();
            }
        });

        // Shows the initial date before the first fetch, because fetchSorteos reads the field's
        // text.
        updateDateField(year, month + 1, day);

        fetchSorteos();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sorteos, menu);
        // Keeps this menu in Main.sideMenu. getItem(0) expects the print item to be first in
        // menu_sorteos.
        Main.sideMenu = menu;
        menu.getItem(0).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_print).colorRes(R.color.white).actionBar());
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_sorteos, container, false);

        setHasOptionsMenu(true);

        year = TimeUtils.currentYear();
        month = TimeUtils.currentMonth() - 1;
        day = TimeUtils.dayOfMonth();

        sorteos = new ArrayList<ResultLine>();

        dateField = (EditText) rootLayout.findViewById(R.id.fecha);
        // TYPE_NULL keeps the keyboard away, so the date changes only through the picker.
        dateField.setInputType(InputType.TYPE_NULL);

        return rootLayout;
    }

    /**
     * Hides the list and the empty view and shows the progress view at full opacity, which
     * restores it after an earlier fade.
     */
    public static void showLoading() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.setAlpha(1);
    }

    /**
     * The "sorteos" array is read only after "success", so a refusal without it still shows its
     * message. A malformed entry stops the loop, and the entries
     * read before it stay in the list. The finally block always refreshes, so the loading view is
     * faded even after an error.
     */
    public static void loadSorteos(JSONObject data) {
        try {
            if (data.getBoolean("success")) {
                JSONArray sorteosJson = data.getJSONArray("sorteos");
                // Cleared only after the "sorteos" array is found, so a successful reply without
                // it throws before this point and the previous results stay.
                sorteos.clear();

                try {
                    JSONObject sorteo;

                    for (int i = 0; i < sorteosJson.length(); i++) {
                        sorteo = sorteosJson.getJSONObject(i);
                        // Each entry needs string values for loteria_id, primera, segunda and
                        // tercera.
                        sorteos.add(new ResultLine(sorteo.getString("loteria_id"), sorteo.getString("primera"), sorteo.getString("segunda"), sorteo.getString("tercera")));
                    }
                } catch (JSONException e) {
                    LogUtils.logJsonException(e);
                }
            } else {
                DialogHelper.showErrorDialog(data.getString("msg"));
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        } finally {
            App.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getAdapter().notifyDataSetChanged();
                    refreshViews();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.icon_print:
                printSorteos();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static LinearLayout getRootLayout() {
        return rootLayout;
    }

    public static List<ResultLine> getSorteos() {
        return sorteos;
    }

    public static SorteosAdapter getAdapter() {
        return adapter;
    }

    public static void refreshViews() {
        scheduleViewUpdate();
    }

    /**
     * Posts two delayed steps on the calling thread's looper, which is the UI thread when reached
     * from loadSorteos. At 1000 ms the progress view fades. At 1500 ms the empty view or the list
     * is shown, depending on the list size at that moment.
     */
    public static void scheduleViewUpdate() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtils.fadeOut(progressLayout);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getSorteos().size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }, 1500);
    }

    /**
     * These static getters read the given fragment's instance fields; the date field's click
     * listener uses them to seed the picker.
     */
    public static int getYear(SettingsFragment fragment) {
        return fragment.year;
    }

    public static int getMonth(SettingsFragment fragment) {
        return fragment.month;
    }

    public static int getDay(SettingsFragment fragment) {
        return fragment.day;
    }
}
