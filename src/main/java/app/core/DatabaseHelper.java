/*
 * Wraps one SQLite file with two tables: contacts keyed by id, and tickets keyed by barcode, with
 * the ticket number and plays stored as text. A single shared instance is created by init from
 * App's context and fetched with getInstance. Each method opens the database it needs through the
 * helper and runs one query or write. Writes to an existing key replace the earlier row, and reads
 * give null when nothing matches.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.Contact;
import app.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Local store of the seller's contacts and of the tickets sold on this terminal (their plays, so
 * a ticket can be copied without asking the server).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "fmlottery.db";
    public static final int DATABASE_VERSION = 1;
    /**
     * Null until init runs, and init also needs App.getContext() to be set.
     */
    public static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void init() {
        if (instance == null) {
            instance = new DatabaseHelper(App.getContext());
        }
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, and both tables use TEXT keys.
        db.execSQL("CREATE TABLE contacts (id TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE tickets (barcode TEXT PRIMARY KEY, ticket TEXT, jugadas TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the contact, or replaces the one with the same id.
     */
    public void saveContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("id", contact.getId());
        values.put("name", contact.getName());
        getWritableDatabase().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        // Changes only the name, and when no row has this id nothing is written.
        getWritableDatabase().update("contacts", values, "id = ?", new String[]{contact.getId()});
    }

    public void deleteContact(String id) {
        getWritableDatabase().delete("contacts", "id = ?", new String[]{id});
    }

    public Contact getContact(String id) {
        Cursor c = getReadableDatabase().query("contacts", new String[]{"id", "name"}, "id = ?", new String[]{id}, null, null, null);
        try {
            // Ids are the primary key, so at most one row matches, and no match gives null.
            return c.moveToFirst() ? new Contact(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    public List<Contact> getAllContacts() {
        List<Contact> contacts = new ArrayList<>();
        // Sorted by name, then by id for contacts that share a name.
        Cursor c = getReadableDatabase().query("contacts", new String[]{"id", "name"}, null, null, null, null, "name, id");
        try {
            while (c.moveToNext()) {
                contacts.add(new Contact(c.getString(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return contacts;
    }

    /**
     * jugadas is the JSON text of the sold plays.
     */
    public void addTicket(String barcode, String ticket, String jugadas) {
        ContentValues values = new ContentValues();
        values.put("barcode", barcode);
        values.put("ticket", ticket);
        values.put("jugadas", jugadas);
        // Saving a barcode that already exists replaces its ticket number and plays.
        getWritableDatabase().insertWithOnConflict("tickets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The plays of the ticket with this number or barcode, or null when it wasn't sold here.
     */
    public JSONArray getTicketData(String ticket) {
        // The same value is tried against both columns, so "123" finds a row whose ticket or
        // barcode is 123. If several rows match, the first row the query returns is used.
        Cursor c = getReadableDatabase().query("tickets", new String[]{"jugadas"}, "ticket = ? OR barcode = ?", new String[]{ticket, ticket}, null, null, null);
        try {
            return c.moveToFirst() ? new JSONArray(c.getString(0)) : null;
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
            return null;
        } finally {
            c.close();
        }
    }
}
