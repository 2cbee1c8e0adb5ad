/*
 * Tests the contacts screen, reached from the drawer or the config menu. The add and rename
 * helpers drive its dialogs. Checks read the local list through DatabaseHelper and the server's
 * copy through LotteryServer. The sync tests pin the merge rules: local additions reach the
 * server, and the terminal gets back contacts it lacks. A later local rename stays local while the
 * server keeps the first name.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.solrinex.app.Main;
import com.solrinex.app.activity.HolderActivity;

import app.core.DatabaseHelper;

/** The seller's contacts: the list kept on the terminal, add, edit, delete, and sync with the server. */
public class ContactsTest extends HostCase {

    /**
     * The 800 ms wait covers the server round trip before the result dialog appears; callers close
     * that dialog with OK.
     */
    private void add(String name) {
        host.menu("icon_add");
        host.input(name);
        host.button("positive");
        host.waitMs(800);
    }

    /**
     * Tapping a row opens its options dialog, and "Editar" then shows the name input.
     */
    private void rename(String from, String to) {
        host.click(from);
        host.item("Editar");
        host.input(to);
        host.button("positive");
        host.waitMs(800);
    }

    /**
     * Starts on an empty list, then adds, renames and deletes one contact. Deleting asks for
     * confirmation and sends APP_CONTACTOS with do set to "delete", after which the local table is
     * empty again.
     */
    @Test
    public void aContactIsAddedEditedAndDeleted() throws Exception {
        host.login("1234");
        host.drawer("menu_contactos");
        assertEquals(HolderActivity.class, host.top().getClass());
        shows("No hay datos para mostrar");

        add("Ana");
        shows("Contacto agregado");
        host.button("OK");
        shows("[nombre] Ana");
        rename("Ana", "Ana María");
        shows("Modificado correctamente");
        host.button("OK");
        shows("[nombre] Ana María");
        assertEquals("Ana María", DatabaseHelper.getInstance().getAllContacts().get(0).getName());

        host.click("Ana María");
        host.item("Eliminar");
        shows("¿Seguro que desea eliminar este registro?");
        host.button("positive");
        host.waitMs(800);
        assertEquals("delete", host.server.getLastRequest("APP_CONTACTOS").getString("do"));
        assertTrue(DatabaseHelper.getInstance().getAllContacts().isEmpty());
        shows("No hay datos para mostrar");
    }

    /**
     * Luis is synced up first. The local table is then emptied behind the app's back, and after
     * adding Ana a second sync must list both, with the server holding two contacts.
     */
    @Test
    public void aSyncSendsTheListAndTakesTheServersContacts() throws Exception {
        host.login("1234");
        host.config("str_contactos");
        add("Luis");
        host.button("OK");
        host.menu("icon_sync");
        host.waitMs(2000);
        assertEquals("Luis", host.server.getContacts("10").get(0).getString("name"));

        // the terminal loses its contacts; the server gives them back with a sync
        host.back();
        // Deletes every row of the contacts table directly, so only the server still has Luis.
        DatabaseHelper.getInstance().getWritableDatabase().delete("contacts", null, null);
        host.drawer("str_contactos");
        add("Ana");
        host.button("OK");
        host.menu("icon_sync");
        host.waitMs(2000);
        String screen = shows("[nombre] Ana");
        assertTrue(screen, screen.contains("[nombre] Luis"));
        assertEquals(2, host.server.getContacts("10").size());
    }

    /**
     * A name of spaces counts as empty and is refused without adding anything. After two syncs
     * around a rename, the server still has the first name and the screen shows the new one.
     */
    @Test
    public void emptyNamesAreRefusedAndLocalNamesOutliveASync() throws Exception {
        host.login("1234");
        host.drawer("menu_contactos");
        add("   ");
        shows("Escriba el nombre del contacto");
        host.button("OK");
        assertTrue(DatabaseHelper.getInstance().getAllContacts().isEmpty());
        shows("No hay datos para mostrar");

        // the server keeps the name it first got; the terminal keeps its own
        add("Ana");
        host.button("OK");
        host.menu("icon_sync");
        host.waitMs(2000);
        rename("Ana", "Ana María");
        host.button("OK");
        host.menu("icon_sync");
        host.waitMs(2000);
        assertEquals("Ana", host.server.getContacts("10").get(0).getString("name"));
        shows("[nombre] Ana María");
    }

    /**
     * Back is pressed 300 ms after the sync, inside the 1.5 s delay before the list is shown
     * again. The delayed refresh must not stop the app from returning to Main.
     */
    @Test
    public void leavingTheScreenRightAfterASyncAnswerIsSafe() throws Exception {
        host.login("1234");
        host.drawer("menu_contactos");
        add("Ana");
        host.button("OK");
        host.menu("icon_sync");
        host.waitMs(300);   // the answer is in; the list shows again only after 1.5 s
        host.back();
        host.waitMs(2000);
        assertEquals(Main.class, host.top().getClass());
    }

    /**
     * With the server stopped, a sync leaves the local list as it was, and the server never
     * receives Ana.
     */
    @Test
    public void withoutAConnectionASyncSendsNothingAndTheListStays() throws Exception {
        host.login("1234");
        host.drawer("menu_contactos");
        add("Ana");
        host.button("OK");
        host.server.stop();
        host.waitMs(500);
        host.menu("icon_sync");
        host.waitMs(2000);
        shows("[nombre] Ana");
        assertFalse(host.server.getContacts("10").toString().contains("Ana"));
    }
}
