/*
 * Represents a contact with an id and name and keeps the local database, the client list and the
 * server in step. save writes locally only; delete and sync change the database, refresh
 * ClientList and send an "APP_CONTACTOS" request whose "do" value names the change.
 */
package app.model;

import app.core.DatabaseHelper;
import app.clients.ClientList;
import app.server.net.ServerManager;
import app.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

    public String id;
    public String name;

    public Contact(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * No server request is sent here, unlike delete and sync.
     */
    public void save() {
        DatabaseHelper.getInstance().saveContact(this);
        ClientList.refresh();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void delete() {
        // The local row is removed and the list refreshed before the request is built, so if
        // building it fails the contact is gone locally but the server is not told.
        DatabaseHelper.getInstance().deleteContact(id);
        ClientList.refresh();
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "APP_CONTACTOS");
            obj.put("id", id);
            obj.put("do", "delete");
            ServerManager.sendRequest(obj);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void sync() {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("action", "APP_CONTACTOS");
            requestObj.put("id", id);
            requestObj.put("name", name);
            String operation;

            // The database lookup picks the operation: an id with no stored row is saved and sent
            // as "add", an existing one is updated and sent as "edit".
            Contact dbContact = DatabaseHelper.getInstance().getContact(id);
            if (dbContact == null) {
                DatabaseHelper.getInstance().saveContact(this);
                operation = "add";

            } else {
                DatabaseHelper.getInstance().updateContact(this);
                operation = "edit";
            }
            requestObj.put("do", operation);
            ServerManager.sendRequest(requestObj);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
        // Outside the try block, so the list refreshes even when building the request failed.
        ClientList.refresh();
    }
}
