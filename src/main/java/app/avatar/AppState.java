/*
 * Shows the bets of one cached ticket in a list and offers actions on that ticket from the options
 * menu: copy, void, share as PDF and edit the client contact. When the fragment's activity is
 * created, it finds the ticket using the second entry of the intent's string array, builds an
 * empty bet list and adapter, and asks the server for the ticket's bets. The reply comes back
 * through the static loadJugadas, which fills the shared list and refreshes the adapter on the UI
 * thread. The other static handlers turn success/msg replies into dialogs. State sits in static
 * fields so those handlers can reach it without an instance, so onCreateView and onActivityCreated
 * must both have run before a reply is handled.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.tickets.list.JugadaListAdapter;
import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.core.Theme;
import app.server.net.ServerManager;
import app.ticket.print.TicketPdf;
import app.ticket.TicketCache;
import app.ticket.TicketContact;
import app.ticket.TicketCopy;
import app.model.Company;
import app.lottery.client.model.entity.Bet;
import app.model.ticket.Ticket;
import app.util.LogUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mikepenz.iconics.IconicsDrawable;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.foundation_icons_typeface_library.FoundationIcons;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppState extends Fragment {

    /**
     * Static so the static reply handlers can post work to the UI thread. It is set in
     * onActivityCreated and also used as the context for the menu icons.
     */
    public static Activity activity;
    /**
     * Set by onCreateView and read by onActivityCreated to find the list view, so it always holds
     * the most recently inflated layout.
     */
    public static LinearLayout rootLayout;
    /**
     * Shared bet list. A new empty list replaces it on every onActivityCreated, and loadJugadas
     * appends to it.
     */
    public static ArrayList<Bet> jugadas;
    public static JugadaListAdapter jugadasAdapter;
    /**
     * Ticket found in TicketCache from the intent's transaction data. Every action and reply
     * handler reads its id, status, phone or contact from here.
     */
    public static Ticket ticket;

    public ListView listView;

    /**
     * The PDF is built from the bets loaded so far plus the ticket's id, number, code and date.
     * The total comes from the ticket amount, so bets that have not arrived yet are missing from
     * the PDF but counted in its total.
     */
    private void shareTicket() {
        TicketPdf pdf = new TicketPdf(jugadas, ticket.getId(), ticket.getNumber(), ticket.getCode(), ticket.getDate());
        pdf.total = ticket.getAmount();
        pdf.sharePdf();
    }

    private void contactClient() {
        TicketContact ticketContact = new TicketContact();
        ticketContact.editContact(ticket.getId(), ticket.getPhone());
    }

    /**
     * Nothing goes to the server unless the user confirms. On confirm, the dialog is dismissed and
     * an APP_TICKET_REQUEST_VOID request carrying the ticket id is sent. Any answer is handled
     * outside this method.
     */
    public void confirmVoid() {
        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(Strings.getStringById(R.string.ticket_anular_confirm))
                .setConfirmText(Strings.getStringById(R.string.str_proceder_yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                        JSONObject data = new JSONObject();

                        try {
                            data.put("action", "APP_TICKET_REQUEST_VOID");
                            data.put("ticketId", getTicket().getId());
                            ServerManager.sendRequest(data);
                        } catch (JSONException e) {
                            LogUtils.logJsonException(e);
                        }
                    }
                })
                .showCancelButton(true)
                .setCancelText(Strings.getStringById(R.string.str_no))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        // Cancelling only closes the dialog and sends no request.
                        dialog.cancel();
                    }
                })
                .show();
    }

    public static Ticket getTicket() {
        return ticket;

    }

    /**
     * The boolean "success" chooses between a plain alert and an error dialog, and both show
     * "msg". If either key is missing, the JSONException is only logged and no dialog appears.
     */
    public static void showResult(JSONObject data) {
        try {
            if (data.getBoolean("success")) {
                DialogHelper.showAlertMessage(data.getString("msg"));
            } else {
                DialogHelper.showErrorDialog(data.getString("msg"));
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static JugadaListAdapter getAdapter() {
        return jugadasAdapter;
    }

    /**
     * On success the ticket's contact becomes "contacto", or an empty string when that key is
     * absent. The success text is then shown with the stored contact appended, so a reply of just
     * {"success":true} shows the text followed by nothing.
     */
    public static void updateContact(JSONObject data) {
        try {
            if (data.getBoolean("success")) {
                if (data.has("contacto")) {
                    ticket.setContact(data.getString("contacto"));
                } else {
                    ticket.setContact("");
                }

                DialogHelper.showSuccessWithDetail(
                        Strings.getStringById(R.string.contact_ticket_actualizado_title),
                        Strings.getStringById(R.string.contact_ticket_actualizado_text)
                                + ticket.getContact());
            } else {
                DialogHelper.showErrorDialog(data.getString("msg"));
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Sends APP_TICKETJUGADAS with the ticket id. The answer is delivered to loadJugadas, not
     * returned here.
     */
    public void requestJugadas() {
        JSONObject data = new JSONObject();

        try {
            data.put("action", "APP_TICKETJUGADAS");
            data.put("ticketId", ticket.getId());
            ServerManager.sendRequest(data);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Each array entry becomes one Bet built from numero, loteria, valor and jugstr, appended
     * after any bets already in the list. A malformed entry ends the loop and keeps the bets read
     * before it. The finally block always posts notifyDataSetChanged through runOnUiThread, so the
     * list view is refreshed on the UI thread even after an error.
     */
    public static void loadJugadas(JSONObject data) {
        LogUtils.logWarn("TicketJugadasFragment.onResult()");

        try {
            if (data.getBoolean("success")) {
                JSONArray jugadaArray = data.getJSONArray("jugadas");
                JSONObject jugada;

                for (int i = 0; i < jugadaArray.length(); i++) {
                    jugada = jugadaArray.getJSONObject(i);

                    jugadas.add(
                            new Bet(
                                    jugada.getString("numero"),
                                    jugada.getString("loteria"),
                                    jugada.getString("valor"),
                                    jugada.getString("jugstr")));
                }
            } else {
                DialogHelper.showErrorDialog(data.getString("msg"));
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        } finally {
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            getAdapter().notifyDataSetChanged();
                        }
                    });
        }
    }

    /**
     * The phone is read with get rather than getString, so any JSON type is appended to the
     * success text. A missing "phone" throws and is only logged, so no dialog appears.
     */
    public static void showSmsResult(JSONObject data) {
        try {
            if (data.getBoolean("success")) {
                DialogHelper.showSuccessWithDetail(
                        Strings.getStringById(R.string.sms_enviado_title),
                        Strings.getStringById(R.string.sms_enviado_text) + data.get("phone"));
            } else {
                DialogHelper.showErrorDialog(data.getString("msg"));
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored first because loadJugadas and onCreateOptionsMenu use this static field.
        activity = getActivity();

        Theme.applyThemeToLabels();

        // The list and adapter are replaced before the request below, so the reply fills a fresh,
        // empty list.
        jugadas = new ArrayList<Bet>();
        jugadasAdapter = new JugadaListAdapter();

        listView = (ListView) rootLayout.findViewById(R.id.ticket_jugadas_list);
        listView.setAdapter(jugadasAdapter);

        // The intent's extras must hold a string array under Main.transactionDataKey with at least
        // two entries. The entry at index 1 is the key passed to TicketCache.findTicket.
        ticket =
                TicketCache.findTicket(
                        activity.getIntent().getExtras().getStringArray(Main.transactionDataKey)[
                                1]);

        // Sent only after ticket is set, because the request reads the ticket id.
        requestJugadas();
    }

    /**
     * Both items first get white action-bar icons. The WhatsApp and void items start hidden:
     * WhatsApp is shown when Company.usesWhatsappTicket() is true, and void only when the status
     * equals exactly "Pendiente", so a ticket in any other status offers no void.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tickets_jugadas, menu);

        MenuItem menuItem = menu.findItem(R.id.icon_copy);

        menuItem.setIcon(
                new IconicsDrawable(activity, FontAwesome.Icon.faw_file)
                        .colorRes(R.color.white)
                        .actionBar());

        menuItem = menu.findItem(R.id.icon_void);
        menuItem.setIcon(
                new IconicsDrawable(activity, FoundationIcons.Icon.fou_page_delete)
                        .colorRes(R.color.white)
                        .actionBar());

        menu.findItem(R.id.icon_whatsapp).setVisible(false);
        menu.findItem(R.id.icon_void).setVisible(false);

        if (Company.usesWhatsappTicket()) {
            menu.findItem(R.id.icon_whatsapp).setVisible(true);
        }

        LogUtils.logTrace("t estatus: " + ticket.getStatus());
        if (ticket.getStatus().equals("Pendiente")) {
            menu.findItem(R.id.icon_void).setVisible(true);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the framework; the container only supplies layout
        // parameters.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.ticketjugadas_activity, container, false);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        return rootLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true to consume the click. The home item closes the host
        // activity, and unknown items go to the superclass.
        switch (item.getItemId()) {
            case R.id.icon_copy:
                TicketCopy.showCopyOptions(ticket.getId());
                return true;
            case R.id.icon_void:
                confirmVoid();
                return true;
            case R.id.icon_whatsapp:
                shareTicket();
                return true;
            case R.id.icon_contact:
                contactClient();
                return true;
            case android.R.id.home:
                activity.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static void noop() {
    }
}
