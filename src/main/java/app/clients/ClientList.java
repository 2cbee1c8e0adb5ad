/*
 * Caches contacts in a static list that is always rebuilt from the database, never filled straight
 * from input. JSON contacts are first saved to the database, but only for ids not already stored,
 * and then the list is reloaded. Lookups scan the list in order by id or name.
 */
package app.clients;

import app.core.DatabaseHelper;
import app.model.Contact;
import app.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientList {
    public static List<Contact> items = new ArrayList<>();

    public static int count() {
        return items.size();
    }

    public static Contact get(int position) {
        return items.get(position);
    }

    /**
     * Entries before a malformed one stay saved, and a JSONException stops the loop there, yet
     * refresh still runs. Ids already stored are skipped, not updated. Example: with three entries
     * where the second lacks "name", the first is saved and the third is never read.
     */
    public static void loadFromJson(JSONArray contactsArray) {
        try {
            for (int x = 0; x < contactsArray.length(); x++) {
                JSONObject contactObj = contactsArray.getJSONObject(x);
                Contact contact = new Contact(contactObj.getString("id"), contactObj.getString("name"));

                if (DatabaseHelper.getInstance().getContact(contact.getId()) == null) {
                    contact.save();
                }
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }

        refresh();
    }

    public static boolean containsName(String name) {
        for (Contact contact : items) {
            if (contact.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    public static Contact findById(String id) {
        for (Contact contact : items) {
            if (contact.getId().equals(id)) {
                return contact;
            }
        }

        return null;
    }

    public static List<Contact> getItems() {
        return items;
    }

    public static int indexOfId(String contactId) {
        for (int x = 0; x < items.size(); x++) {
            if (items.get(x).getId().equals(contactId)) {
                return x;
            }
        }

        return -1;
    }

    /**
     * Unlike refresh, this puts in a new list object, so a list taken earlier from getItems is
     * emptied and stops tracking updates.
     */
    public static void reload() {
        items.clear();

        items = DatabaseHelper.getInstance().getAllContacts();
    }

    /**
     * Refills the same list object, so references obtained from getItems see the new contents.
     */
    public static void refresh() {
        items.clear();

        for (Contact contact : DatabaseHelper.getInstance().getAllContacts()) {
            items.add(contact);
        }
    }
}
