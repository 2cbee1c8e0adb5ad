/*
 * Lets the user link a contact to a ticket through a dialog backed by the shared ClientList. The
 * constructor reloads ClientList and fills contactNames with an empty entry followed by every
 * contact name, so spinner position p matches client index p - 1, which is kept in selectedIndex.
 * selectNoContact and selectWhatsapp mark a pending send and choose the type given to
 * TicketActions.sendTicket. editContact instead sends a new contact for an existing ticket to the
 * server. In each dialog the save button creates or renames a contact and refills the name list in
 * place, so the open spinner shows the change.
 */
package app.ticket;

import androidx.annotation.NonNull;

import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.clients.ClientList;
import app.core.App;
import app.core.DialogHelper;
import app.core.Preferences;
import app.core.Strings;
import app.core.Theme;
import app.lottery.combinations.TicketActions;
import app.model.Contact;
import app.server.net.ServerManager;
import app.util.LogUtils;
import app.util.TimeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.fmlottery.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketContact {
    /**
     * Send type passed to TicketActions.sendTicket; the select methods set it to "none" or
     * "whatsapp".
     */
    public String type;
    public String ticketNumber;
    public String contactId;
    /**
     * Backing list of each dialog's spinner adapter. loadContacts clears and refills this same
     * instance rather than replacing it, so notifyDataSetChanged is enough to refresh a spinner
     * that is already open.
     */
    public List<String> contactNames = new ArrayList<>();
    /**
     * ClientList index of the chosen contact, or -1 for the leading empty entry; each spinner
     * listener sets it from the selected position.
     */
    public int selectedIndex = -1;
    public boolean optionChosen;
    /**
     * Set by the select methods; the send dialog's positive button only calls sendTicket when this
     * is set and editing is not.
     */
    public boolean pending;
    /**
     * Set by editContact; switches the positive button's label and makes it send a contact update
     * for ticketNumber instead of sending a ticket.
     */
    public boolean editing;

    /**
     * ClientList is reloaded before the names are built, so name positions line up with the
     * ClientList indexes the dialogs read later.
     */
    public TicketContact() {
        ClientList.reload();
        loadContacts();
    }

    public void selectNoContact() {
        this.pending = true;
        this.type = "none";
        this.showNoContactDialog();
    }

    public void selectWhatsapp() {
        this.pending = true;
        this.type = "whatsapp";
        this.showContactDialog();
    }

    /**
     * Uses the same dialog as a WhatsApp send but preselects the spinner entry for idContact.
     */
    public void editContact(String ticket, String idContact) {
        this.editing = true;
        this.ticketNumber = ticket;
        this.contactId = idContact;
        this.showContactDialog();
    }

    private void showContactDialog() {
        // autoDismiss(false) lets each button decide whether the dialog closes; save keeps it open
        // so several contacts can be added or renamed in a row.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(App.getActivity())
                .title(R.string.vincular_contacto)
                .customView(R.layout.modal_ticket_contact, true)
                .positiveText(editing ? R.string.str_acceptar : R.string.str_enviar)
                .negativeText(R.string.str_save)
                .neutralText(R.string.str_cancel)
                .positiveColorRes(Theme.getThemeColorRes())
                .negativeColorRes(Theme.getThemeColorRes())
                .neutralColorRes(R.color.grey_600)
                .cancelable(false)
                .autoDismiss(false);

        MaterialDialog modal = builder.build();
        View view = modal.getCustomView();

        final EditText contactName = view.findViewById(R.id.contact_name);
        final Spinner contactList = view.findViewById(R.id.contact_list);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(App.getActivity(), android.R.layout.simple_spinner_item, contactNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contactList.setAdapter(arrayAdapter);
        if (editing) {
            // spinner entries are shifted by one because of the leading empty entry
            int position = ClientList.indexOfId(this.contactId) + 1;
            // An index below zero gives a position below one, which leaves the spinner on the
            // empty entry.
            if (position >= 1) {
                contactList.setSelection(position);
            }
        }

        contactList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the empty entry
                selectedIndex = position - 1;

                // The name field mirrors the selection: position 3 loads the name of ClientList
                // item 2, and position 0 clears the field.
                String name = selectedIndex >= 0 ? ClientList.get(selectedIndex).getName() : "";
                contactName.setText(name);
                // Moves the cursor to the end of the filled name so typing appends to it.
                contactName.setSelection(contactName.getText().length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Edit mode sends the ticket number with the selected contact's id, or an empty id
                // when the empty entry is chosen.
                if (editing) {
                    Contact contact = selectedIndex >= 0 ? ClientList.get(selectedIndex) : null;

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("action", "APP_UPDATE_TICKET_CONTACT");
                        jsonObject.put("ticket", ticketNumber);
                        jsonObject.put("contact", contact != null ? contact.getId() : "");
                        ServerManager.sendQuery(jsonObject);
                    } catch (JSONException e) {
                        LogUtils.logJsonException(e);
                    }
                } else if (TicketContact.this.pending) {
                    if (selectedIndex >= 0) {
                        Preferences.putString("ticket_contact", ClientList.get(selectedIndex).getId());
                    }
                    TicketActions.sendTicket(type);
                }
                // Closes the dialog in every case, including when neither editing nor pending is
                // set.
                dialog.dismiss();
            }
        });

        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                String value = contactName.getText().toString().trim();
                // A blank name shows a warning and returns before any change, so the dialog stays
                // open.
                if (value.isEmpty()) {
                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.contact_empty_field));
                    return;
                }

                int resId;
                // A selected contact is renamed and synced. ClientList is reloaded before
                // loadContacts so the names come from the updated list, and the adapter is
                // notified last.
                if (selectedIndex >= 0) {
                    Contact contact = ClientList.get(selectedIndex);
                    contact.setName(value);
                    contact.sync();
                    ClientList.reload();
                    loadContacts();
                    arrayAdapter.notifyDataSetChanged();
                    resId = R.string.str_modificado;
                } else {
                    // With the empty entry selected, save creates a new contact under a freshly
                    // generated id.
                    new Contact(TimeUtils.generateUniqueId(), value).sync();
                    ClientList.reload();
                    loadContacts();
                    arrayAdapter.notifyDataSetChanged();

                    // Returns the spinner to the empty entry and clears the field, so a further
                    // save adds another contact instead of renaming this one.
                    contactList.setSelection(0);
                    contactName.setText(null);
                    resId = R.string.contacto_agregado;
                }

                DialogHelper.showTealToast(Strings.getStringById(resId));
            }
        });

        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });

        // Opens the soft keyboard with the dialog, since the name field expects typing.
        modal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        modal.show();
    }

    /**
     * Same layout pattern as showContactDialog but with no edit mode or preselection; here sending
     * requires a contact to be chosen.
     */
    private void showNoContactDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(App.getActivity())
                .title(R.string.vincular_contacto)
                .customView(R.layout.modal_ticket_contact_none, true)
                .positiveText(R.string.str_enviar)
                .negativeText(R.string.str_save)
                .neutralText(R.string.str_cancel)
                .positiveColorRes(Theme.getThemeColorRes())
                .negativeColorRes(Theme.getThemeColorRes())
                .neutralColorRes(R.color.grey_600)
                .cancelable(false)
                .autoDismiss(false);

        MaterialDialog modal = builder.build();
        View view = modal.getCustomView();

        final EditText contactName = view.findViewById(R.id.contact_name);
        final Spinner contactList = view.findViewById(R.id.contact_list);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(App.getActivity(), android.R.layout.simple_spinner_item, contactNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contactList.setAdapter(arrayAdapter);

        contactList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the empty entry
                selectedIndex = position - 1;

                String name = selectedIndex >= 0 ? ClientList.get(selectedIndex).getName() : "";
                contactName.setText(name);
                contactName.setSelection(contactName.getText().length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                Contact contact = selectedIndex >= 0 ? ClientList.get(selectedIndex) : null;
                // The empty entry cannot be sent: a warning shows and the early return keeps the
                // dialog open, while a real contact is stored in preferences and the ticket is
                // sent.
                if (contact != null) {
                    Preferences.putString("ticket_contact", contact.getId());
                    TicketActions.sendTicket(type);
                } else {
                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.ticket_contacto_invalid));
                    return;
                }
                dialog.dismiss();
            }
        });

        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                String value = contactName.getText().toString().trim();
                // Save behaves as in the other dialog: blank names are refused, a selected contact
                // is renamed, otherwise a new contact is added.
                if (value.isEmpty()) {
                    DialogHelper.showOrangeToast(Strings.getStringById(R.string.contact_empty_field));
                    return;
                }

                int resId;
                if (selectedIndex >= 0) {
                    Contact contact = ClientList.get(selectedIndex);
                    contact.setName(value);
                    contact.sync();
                    ClientList.reload();
                    loadContacts();
                    arrayAdapter.notifyDataSetChanged();
                    resId = R.string.str_modificado;
                } else {
                    // After adding, the spinner goes back to the empty entry and the field is
                    // cleared.
                    new Contact(TimeUtils.generateUniqueId(), value).sync();
                    ClientList.reload();
                    loadContacts();
                    arrayAdapter.notifyDataSetChanged();

                    contactList.setSelection(0);
                    contactName.setText(null);
                    resId = R.string.contacto_agregado;
                }

                DialogHelper.showTealToast(Strings.getStringById(resId));
            }
        });

        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });

        // Shows the keyboard together with the dialog.
        modal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        modal.show();
    }

    /**
     * Rebuilds the names in ClientList order, so name i + 1 is always ClientList item i; callers
     * must reload ClientList first for the names to be current.
     */
    public void loadContacts() {
        contactNames.clear();
        // leading empty entry stands for "no contact selected"
        contactNames.add("");
        for (Contact contact : ClientList.getItems()) {
            contactNames.add(contact.getName());
        }
    }
}
