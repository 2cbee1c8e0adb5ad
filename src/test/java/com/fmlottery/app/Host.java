/*
 * Drives the app's real activities under Robolectric against a LotteryServer stub. Activity
 * controllers are kept in a stack that sync() keeps in line with what the app starts and finishes.
 * Every action ends in idle(), which advances the main looper in 16 ms frames and then syncs.
 * waitMs also lets wall-clock time pass, so the server and background threads can answer. Views
 * are looked up in the top dialog first and then in the top activity, by resource id or by shown
 * text. Intents that cannot be opened here are collected in external, and bytes written to the
 * Bluetooth printer are copied into printed.
 */
package com.fmlottery.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.solrinex.app.activity.IntroActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ticket.print.BluetoothPrinter;
import app.ticket.print.PrinterManager;
import stubserver.LotteryServer;

/**
 * Runs the app as a user would, under Robolectric, against the stub server: the activities it
 * starts are opened in turn, and the steps of a steps file (or of a test) act on the screen.
 * Steps, one a line ('#' starts a comment):
 *   type ID TEXT | key CODE | click ID-or-TEXT | hold ID | menu ID | drawer [ID] | input TEXT | button positive|negative|neutral|TEXT
 *   item TEXT-or-INDEX | pick SPINNER-ID TEXT | back | wait MS | show | screenshot FILE | scan CODE|cancel | printed | push JSON
 *   pref KEY VALUE (a setting of the terminal, e.g. server_url http://127.0.0.1:18000)
 *   date TAG dd/MM/yyyy
 */
public class Host {
    /**
     * Address of the one bonded device the constructor sets up; choosePrinter clicks the row
     * showing its name and this address.
     */
    public static final String PRINTER_MAC = "00:11:22:AA:BB:CC";
    /**
     * Written to PREF_UNIQUE_ID and registered with the server, so the app and the server agree on
     * this terminal.
     */
    public static final String SERIAL = "a1b2c3d4-0000-4000-8000-000000000001";

    public final LotteryServer server;
    /**
     * Controllers in the order their activities were opened; the last one is the top.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents not opened as activities: the scanner's, and those whose class is missing or not
     * found. show() prints them once and then clears the list.
     */
    public final List<Intent> external = new ArrayList<>();
    /**
     * Written by the drain thread and read by printed(); both synchronize on this object.
     */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Set by open() when the app asks for the scanner, and consumed by scan().
     */
    public IntentIntegratorRequest pendingScan;
    /**
     * The socket the current drain thread reads; volatile because that thread keeps comparing
     * against it to know when to stop.
     */
    private volatile Object drainedSocket;
    /**
     * How many toasts show() has already reported, so each toast is reported once.
     */
    private int toastsSeen;
    /**
     * Reused drawing target for frames(), replaced only when the screen size changes.
     */
    private Bitmap frame;

    public static class IntentIntegratorRequest {
        public Activity requester;
        public int requestCode;
    }

    /**
     * Static state must be reset before the server starts and before any activity is built, or a
     * test would see the previous test's session, database or printer. All permissions the
     * manifest requests are granted so no prompt appears. A single paired printer is set up for
     * the printing flows.
     */
    public Host() throws Exception {
        // the app's static state lives as long as the test's class loader: start it afresh
        app.core.Preferences.prefs = null;
        app.core.DatabaseHelper.instance = null;
        app.model.DeviceInfo.uniqueId = null;
        app.server.net.ServerManager.client = null;
        app.model.Company.reset();
        app.model.Seller.instance = new app.model.Seller();
        com.solrinex.app.activity.LoginActivity.loginData = null;
        com.solrinex.app.Main.locationService = null;
        PrinterManager.printer = null;
        freshFileProvider();
        // The stub's data is read from a path relative to the working directory.
        server = new LotteryServer(new File("stubs/server/data.json"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions with every permission the manifest asks for.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // a paired Bluetooth printer
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER_MAC);
        shadowOf(printer).setName("Impresora POS-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    /**
     * A terminal set up earlier: the server code, its registration and the seller's session are
     * saved, as after the first start; then the app opens and the seller logs in.
     */
    public Host login(String password) {
        // Both preference files are written before launch, so IntroActivity finds an already
        // configured terminal. The 2.2 s wait lets the intro reach the login screen, and the 1.5 s
        // wait lets the server answer the login.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE).edit()
                .putString("PREF_UNIQUE_ID", SERIAL).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("fmlottery_sesdb", Context.MODE_PRIVATE).edit()
                .putString("server_ip", "127.0.0.1").putString("empresa_id", "1")
                .putString("empresa_nombre", "Banca La Suerte").putString("empresa_eszona", "0")
                .putString("server_url", "http://127.0.0.1:" + server.getHttpPort()).commit();
        server.registerTerminal(SERIAL);
        launch();
        waitMs(2200);
        type("password", password);
        click("btn_login");
        waitMs(1500);
        return this;
    }

    /** Opens the launcher activity. */
    public Host launch() {
        // setup() runs the activity through create, start and resume before it becomes the top.
        stack.add(Robolectric.buildActivity(IntroActivity.class).setup());
        idle();
        return this;
    }

    /**
     * Destroys activities from the top down. A failure closing one does not stop the rest, and the
     * app's connection and the stub server are closed afterwards.
     */
    public void stop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        stack.clear();
        app.server.net.ServerManager.killServer();
        server.stop();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        // Scans from the most recently shown dialog back, returning the newest one still showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    // ------------------------------------------------------------------ the steps
    public void run(File steps) throws Exception {
        // Blank lines and '#' lines are skipped, and each step is echoed before it runs.
        for (String line : Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line);
        }
    }

    public void step(String line) throws Exception {
        // The first word names the step and the rest is one argument. Two-part steps split that
        // argument once more, so text keeps its spaces: "type clave_actual 12 34" types "12 34"
        // into clave_actual.
        String[] p = line.split(" ", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "type": { String[] a = arg.split(" ", 2); type(a[0], a.length > 1 ? a[1] : ""); break; }
            case "key": key(Integer.parseInt(arg)); break;
            case "click": click(arg); break;
            case "hold": hold(arg); break;
            case "menu": menu(arg); break;
            case "drawer": drawer(arg); break;
            case "input": input(arg); break;
            case "button": button(arg); break;
            case "item": item(arg); break;
            case "pick": { String[] a = arg.split(" ", 2); pick(a[0], a[1]); break; }
            case "back": back(); break;
            case "wait": waitMs(Long.parseLong(arg)); break;
            case "show": System.out.println(show()); break;
            case "screenshot": screenshot(arg); break;
            case "scan": scan(arg); break;
            case "printed": System.out.println(printed()); break;
            case "push": server.push(new JSONObject(arg)); waitMs(500); break;
            // Writes one string setting straight into the session preferences file.
            case "pref": { String[] a = arg.split(" ", 2); RuntimeEnvironment.getApplication().getSharedPreferences("fmlottery_sesdb", Context.MODE_PRIVATE).edit().putString(a[0], a[1]).commit(); break; }
            case "date": { String[] a = arg.split(" ", 2); date(a[0], a[1]); break; }
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    public void type(String id, String text) {
        EditText field = (EditText) find(id);
        // The focus goes to the field first, so the app's on-screen keyboard targets it; the
        // cursor is then placed at the end.
        field.requestFocus();
        field.setText(text);
        field.setSelection(text.length());
        idle();
    }

    /** A key of the on-screen keyboard, on the field that has the focus. */
    public void key(int code) {
        // Calls the app's own keyboard listener directly, as if the key had been pressed; code 13
        // is what play() uses to enter a play.
        app.avatar.MainScreen.keyboard.keyListener.onKey(code, new int[]{code});
        idle();
    }

    /** Clicks the view with this id, or showing this text (a list row is clicked as its row). */
    public void click(String target) {
        View v = find(target);
        // Fields get a real touch down and up at (5,5), 50 ms apart, so touch listeners run rather
        // than a plain click.
        if (v instanceof EditText) {   // a field is touched
            long t = android.os.SystemClock.uptimeMillis();
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
            idle();
            return;
        }
        clickRow(v);
    }

    /** Clicks the view, or the clickable view or list row that holds it. */
    private void clickRow(View v) {
        // Climbs to the nearest clickable ancestor, stopping just below an AdapterView. A text
        // inside a list row thus becomes an item click at that row's position, as a user's tap
        // would be.
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView) && !row.isClickable()) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else {
            row.performClick();
        }
        idle();
    }

    public void hold(String target) {
        find(target).performLongClick();
        idle();
    }

    public void menu(String id) {
        // Menu items are found by their id resource name.
        shadowOf(top()).clickMenuItem(resId(id, "id"));
        idle();
    }

    /** An item of the drawer; in config mode the items carry string ids. */
    public void drawer(String id) {
        // An empty id opens the drawer without animation and picks nothing.
        if (id.isEmpty()) {
            ((androidx.drawerlayout.widget.DrawerLayout) top().findViewById(R.id.drawer_layout)).openDrawer(androidx.core.view.GravityCompat.START, false);
            idle();
            return;
        }
        NavigationView nav = top().findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // Tries the name as an id resource first; in config mode the items carry string ids, so
        // the string resource is used instead.
        int itemId = menu.findItem(resId(id, "id")) != null ? resId(id, "id") : resId(id, "string");
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** Types into the input of the top dialog. */
    public void input(String text) {
        Dialog d = dialog();
        // Uses a MaterialDialog's own input field when it has one, otherwise the first visible
        // EditText in the dialog.
        EditText field = d instanceof MaterialDialog && ((MaterialDialog) d).getInputEditText() != null
                ? ((MaterialDialog) d).getInputEditText()
                : (EditText) first(d.getWindow().getDecorView(), x -> x instanceof EditText && x.isShown());
        field.setText(text);
        idle();
    }

    public void button(String which) {
        // Each dialog type keeps its buttons differently. When no button matched, including
        // "neutral" on an appcompat AlertDialog, the name is searched as an id or a shown text,
        // e.g. "OK".
        Dialog d = dialog();
        View b = null;
        if (d instanceof MaterialDialog) {
            MaterialDialog md = (MaterialDialog) d;
            if (which.equals("positive")) b = md.getActionButton(DialogAction.POSITIVE);
            if (which.equals("negative")) b = md.getActionButton(DialogAction.NEGATIVE);
            if (which.equals("neutral")) b = md.getActionButton(DialogAction.NEUTRAL);
        } else if (d instanceof android.app.AlertDialog) {
            android.app.AlertDialog ad = (android.app.AlertDialog) d;
            if (which.equals("positive")) b = ad.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            if (which.equals("negative")) b = ad.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
            if (which.equals("neutral")) b = ad.getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
        } else if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            if (which.equals("positive")) b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            if (which.equals("negative")) b = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
        } else if (d instanceof cn.pedant.SweetAlert.SweetAlertDialog) {
            if (which.equals("positive")) b = d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button);
            if (which.equals("negative")) b = d.findViewById(cn.pedant.SweetAlert.R.id.cancel_button);
        }
        if (b == null) b = findIn(d.getWindow().getDecorView(), which);
        b.performClick();
        idle();
    }

    /** A list item of the top dialog, by its text or its index. */
    public void item(String which) {
        Dialog d = dialog();
        View root = d.getWindow().getDecorView();
        // A number is an index. In an AdapterView it selects the child at that index, i.e. the row
        // visible at that place. Without one, the RecyclerView's holder at that adapter position
        // is clicked. Any other value is matched against the rows' text.
        if (which.matches("\\d+")) {
            int index = Integer.parseInt(which);
            AdapterView<?> list = (AdapterView<?>) first(root, x -> x instanceof AdapterView);
            if (list != null) {
                list.performItemClick(list.getChildAt(index), index, index);
            } else {
                androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView)
                        first(root, x -> x instanceof androidx.recyclerview.widget.RecyclerView);
                rv.findViewHolderForAdapterPosition(index).itemView.performClick();
            }
            idle();
        } else {
            clickRow(findIn(root, which));
        }
    }

    /** Chooses the entry with this text in a spinner. */
    public void pick(String id, String text) {
        android.widget.Spinner spinner = (android.widget.Spinner) find(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every entry is compared as String.valueOf; if several match, the last one stays
            // selected.
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
        idle();
    }

    public void back() {
        // An open dialog gets Back before the activity does.
        Dialog d = dialog();
        if (d != null) d.onBackPressed();
        else top().onBackPressed();
        idle();
    }

    /** Lets time pass, for the app's timers and for the server's answers. */
    public void waitMs(long ms) {
        // Runs at least once. frames(50) covers four 16 ms frames (t = 0, 16, 32, 48), so each
        // turn moves the looper 64 ms while the thread really sleeps 50 ms, giving server and
        // worker threads time too.
        long end = System.currentTimeMillis() + ms;
        do {
            frames(50);
            sync();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A final idle runs whatever is queued without delay, and sync then opens or closes what
        // that caused.
        shadowOf(Looper.getMainLooper()).idle();
        sync();
    }

    /** What the screen and the top dialog show, and a toast if one came up. */
    public String show() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        // The first line names the top activity and its title, or "(no activity)".
        sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"").append('\n');
        if (a != null) dump(a.getWindow().getDecorView(), sb);
        Dialog d = dialog();
        if (d != null) {
            sb.append("== dialog ").append(d.getClass().getSimpleName()).append('\n');
            dump(d.getWindow().getDecorView(), sb);
        }
        // Only a toast newer than the last one reported is added.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            Toast t = ShadowToast.getLatestToast();
            StringBuilder tb = new StringBuilder();
            if (t.getView() != null) dumpAll(t.getView(), tb);
            // A toast with its own view is shown as the text of all its text views; otherwise
            // Robolectric's record of its text is used.
            sb.append("== toast ").append(t.getView() == null ? ShadowToast.getTextOfLatestToast() : tb.toString().trim()).append('\n');
        }
        for (Intent i : external) sb.append("== started ").append(i).append('\n');
        external.clear();
        return sb.toString();
    }

    public void screenshot(String file) throws Exception {
        // Draws the top dialog if one shows, otherwise the activity. A size of at least 1 by 1 is
        // used because Bitmap.createBitmap rejects a zero width or height.
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(file);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** The answer of the barcode scanner that the app opened: a code, or "cancel". */
    public void scan(String code) {
        Intent data = new Intent();
        // "cancel" returns RESULT_CANCELED with no extras; any other code is returned as a
        // CODE_128 result.
        if (!code.equals("cancel")) data.putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(pendingScan.requester).callOnActivityResult(pendingScan.requestCode,
                code.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        pendingScan = null;
        idle();
    }

    /** The text that reached the printer's Bluetooth socket, ESC/POS commands shown as <hex>. */
    public String printed() {
        waitMs(1200);   // the pipe's reader wakes up once a second when the writer doesn't flush
        StringBuilder sb = new StringBuilder();
        byte[] bytes;
        synchronized (printed) {
            bytes = printed.toByteArray();
        }
        for (byte b : bytes) {
            // Bytes are read unsigned. Printable ASCII from 0x20 to 0x7e is kept as is, newlines
            // stay, CR and NUL are dropped, and anything else is written as hex, e.g. byte 0x1b
            // becomes <1b>.
            int c = b & 0xff;
            if (c == '\n') sb.append('\n');
            else if (c >= 0x20 && c < 0x7f) sb.append((char) c);
            else if (c != '\r' && c != 0) sb.append(String.format("<%02x>", c));
        }
        return sb.toString();
    }

    /** A play entered on the sale screen: number, lotteries picked by name (or kept), amount. */
    public void play(String number, String amount, String... lotteries) {
        type("add_numero", number);
        // With lotteries given, the field is emptied and the picker opened, and each named lottery
        // is ticked; otherwise the current ones are kept.
        if (lotteries.length > 0) {
            ((EditText) find("add_loteria")).setText("");
            click("add_loteria");
            for (String name : lotteries) item(name);
            button("positive");
        }
        type("add_valor", amount);
        key(13);
    }

    /** Cancels or pays a ticket by its number (menu_anular, menu_pagar), then types its code if given. */
    public void byNumber(String menuId, String ticket, String... code) {
        // Each extra code is typed into the next dialog the app shows, with an 800 ms wait for the
        // server after each.
        drawer(menuId);
        item("Por número de ticket");
        input(ticket);
        button("positive");
        waitMs(800);
        for (String c : code) {
            input(c);
            button("positive");
            waitMs(800);
        }
    }

    /** An item of the config menu (the header's account button switches the drawer to it). */
    public void config(String item) {
        // Opens the drawer if it is closed and switches it to config mode through bt_account only
        // when not already there, so it can be called in any state.
        com.solrinex.app.Main main = (com.solrinex.app.Main) top();
        if (!main.drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.START)) drawer("");
        if (!main.configMode) click("bt_account");
        drawer(item);
    }

    /** The server goes away and comes back: the app reconnects and logs in again by itself. */
    public void reconnect() throws Exception {
        // The 6.5 s wait after restarting covers the app's reconnect and its automatic login.
        server.stop();
        waitMs(1000);
        server.start();
        waitMs(6500);
    }

    /** Chooses the paired printer from the config menu of the drawer, as the first print asks. */
    public void choosePrinter() {
        config("config_menu_printer");
        // The row shows the name and the MAC on two lines; findText turns the newline into '/',
        // which gives this target.
        click("Impresora POS-58/" + PRINTER_MAC);
        waitMs(1000);
        back();
    }

    /** Sells the plays of the sale screen as a stored ticket for the contact (made if new). */
    public JSONObject sell(String contact) throws Exception {
        // When the contact is not listed, its name is typed and the negative button, which creates
        // it, is pressed; it is then picked in the spinner.
        menu("icon_none");
        if (findText(dialog().getWindow().getDecorView(), contact) == null) {
            type("contact_name", contact);
            button("negative");
        }
        pick("contact_list", contact);
        button("positive");
        waitMs(1200);
        // The ticket just sold is the last one the server recorded.
        return server.getTickets().get(server.getTickets().size() - 1);
    }

    /** The plays of the sale screen: code, number, lotteries and amount of each. */
    public String rows() {
        StringBuilder sb = new StringBuilder();
        // Each play becomes code, number, lottery and amount followed by ';', e.g. "QN 12 NA 10;".
        for (int i = 0; i < app.lottery.combinations.BetRegistry.getBetCount(); i++) {
            app.lottery.client.model.entity.Bet bet = app.lottery.combinations.BetRegistry.getBet(i);
            sb.append(bet.getJugstr()).append(' ').append(bet.getNumber()).append(' ').append(bet.getLoteria())
                    .append(' ').append(bet.getValor()).append(';');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ activities
    /** What the main thread has to do, and the short delays the app gives its dialogs. */
    public void idle() {
        // 300 ms of frames covers the short delays the app gives its dialogs before sync runs.
        frames(300);
        sync();
    }

    /**
     * Lets this much time pass in frames of 16 ms. Robolectric's windows have no surface and never
     * draw, so after each frame the host draws the top screen if it waits to be drawn, as a device
     * does: a slide such as the drawer's closing moves only while it is drawn.
     */
    private void frames(long ms) {
        // Frames start at t = 0 in 16 ms steps while t < ms, so 300 ms gives 19 frames (t = 0 to
        // 288). That advances the looper 304 ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            View root = top() == null ? null : top().getWindow().getDecorView();
            // Skipped when nothing asked to be redrawn or the view is not laid out yet.
            if (root == null || !root.isDirty() || root.getWidth() == 0) continue;
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** Opens what the app started and closes what it finished. */
    public void sync() {
        // Activities the app started are opened first, read from the top activity or, when none
        // exists, from the application. Finished ones are then removed from the top down. Finally
        // the printer's output is drained.
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            ShadowActivity.IntentForResult started = top() != null
                    ? shadowOf(top()).getNextStartedActivityForResult() : nextFromApplication(app);
            if (started == null) break;
            open(started.intent, started.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                stack.remove(i);
                Activity finished = c.get();
                c.pause().stop().destroy();
                // Only when the removed activity was the top: its result goes to the new top if it
                // had been started for a result, and that activity is then restarted and resumed.
                if (i == stack.size() && !stack.isEmpty()) {
                    Activity under = top();
                    if (requestCodes.containsKey(finished)) {
                        shadowOf(under).callOnActivityResult(requestCodes.remove(finished),
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    }
                    stack.get(stack.size() - 1).restart().resume();
                }
                // Runs what the destruction posted before the next activity is checked.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        drainPrinter();
    }

    /**
     * The request code each activity was opened with, so its result can reach the activity below
     * when it finishes.
     */
    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();

    private ShadowActivity.IntentForResult nextFromApplication(Application app) {
        // the list the activities' starts are read from: the other one would start them again
        return shadowOf(app).getNextStartedActivityForResult();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        // Scanner requests are recognised by a class ending in CaptureActivity or by
        // IntentIntegrator's request code (&& binds before ||). They are not opened: the request
        // is kept for scan() and the intent is recorded.
        if (cls != null && cls.endsWith("CaptureActivity") || IntentIntegrator.REQUEST_CODE == requestCode) {
            pendingScan = new IntentIntegratorRequest();
            pendingScan.requester = top();
            pendingScan.requestCode = requestCode;
            external.add(intent);
            return;
        }
        Class<? extends Activity> target;
        try {
            // Launcher aliases are mapped to their activity before loading; a class that cannot be
            // loaded is treated as external.
            target = cls == null ? null : (Class<? extends Activity>) Class.forName(resolve(cls));
        } catch (ClassNotFoundException e) {
            target = null;
        }
        if (target == null) {
            external.add(intent);
            return;
        }
        // CLEAR_TASK destroys the whole stack; otherwise the current top is only paused and
        // stopped, to be restarted when the new activity finishes.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
            stack.clear();
        } else if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        Activity requester = top();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(target, intent).setup();
        // A negative request code is not recorded, so no result is delivered for that start.
        if (requestCode >= 0 && requester != null) requestCodes.put(c.get(), requestCode);
        stack.add(c);
    }

    /** An alias of the launcher names its target activity. */
    private String resolve(String cls) {
        // e.g. "com.solrinex.app.activity.IntroActivity_ic_app_red" opens IntroActivity.
        return cls.startsWith("com.solrinex.app.activity.IntroActivity_") ? IntroActivity.class.getName() : cls;
    }

    /** Keeps reading what the app writes to the printer's socket (a pipe that would fill up). */
    private void drainPrinter() {
        // Only a Bluetooth printer writes to a socket that can be read here.
        if (!(PrinterManager.printer instanceof BluetoothPrinter)) return;
        app.ticket.print.BluetoothService service = ((BluetoothPrinter) PrinterManager.printer).service;
        // A new thread is started only for a new socket. The previous thread sees drainedSocket
        // change and ends.
        if (service.connectedThread == null || service.connectedThread.socket == drainedSocket) return;
        final Object socket = drainedSocket = service.connectedThread.socket;
        final InputStream sink = shadowOf(service.connectedThread.socket).getOutputStreamSink();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[512];
                // Reads until end of stream or until another socket takes over; 512 bytes at most
                // per read.
                while (drainedSocket == socket) {
                    try {
                        int n = sink.read(buf);
                        if (n < 0) return;
                        synchronized (printed) {
                            printed.write(buf, 0, n);
                        }
                    } catch (java.io.IOException e) {
                        // "Write end dead": the print job's thread has ended; the next job writes again
                        try {
                            // Waits 100 ms before trying the same stream again.
                            Thread.sleep(100);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            }
        });
        // Daemon, so a reader left blocked never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ views
    public View find(String target) {
        // The dialog is searched first, so its views win over the same id in the activity below. A
        // miss fails with a dump of the screen.
        Dialog d = dialog();
        View v = null;
        if (d != null) v = findIn(d.getWindow().getDecorView(), target);
        if (v == null && top() != null) v = findIn(top().getWindow().getDecorView(), target);
        if (v == null) throw new AssertionError("no view " + target + " on\n" + show());
        return v;
    }

    private View findIn(View root, String target) {
        // An id of 0 means no resource has that name. A matched view that is not shown is passed
        // over, and the name is then tried as text.
        int id = resId(target, "id");
        if (id != 0) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return findText(root, target);
    }

    private View findText(View root, String text) {
        // Matches shown text views by their whole text, trimmed and with newlines as '/'.
        return first(root, v -> v.isShown() && v instanceof TextView
                && text.equals(String.valueOf(((TextView) v).getText()).trim().replace('\n', '/')));
    }

    /** The first view of the tree, depth first, that passes the test. */
    private static View first(View v, java.util.function.Predicate<View> test) {
        // Depth-first search for the first view that passes the test; returns null when none does.
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), test);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void dumpAll(View v, StringBuilder sb) {
        // Unlike dump, includes views that are not shown, and separates texts with spaces.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dumpAll(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private void dump(View v, StringBuilder sb) {
        // Hidden views and all their children are left out.
        if (!v.isShown()) return;
        // Only ids in the app's own resource package (top byte 0x7f) are given names.
        String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()) : null;
        // An empty named field is shown as [name] (hint), a text with its name if it has one, and
        // a named image as (imagen).
        if (v instanceof EditText && ((EditText) v).getText().length() == 0 && name != null) {
            sb.append("[").append(name).append("] (").append(((EditText) v).getHint() == null ? "" : ((EditText) v).getHint()).append(")\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(name == null ? "" : "[" + name + "] ").append(((TextView) v).getText().toString().replace('\n', '/')).append('\n');
        } else if (v instanceof ImageView && name != null) {
            sb.append("[").append(name).append("] (imagen)\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    public static int resId(String name, String type) {
        Application app = RuntimeEnvironment.getApplication();
        // Returns 0 when no resource of that name and type exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** FileProvider keeps the files folder of the first test that used it: each test has its own. */
    private static void freshFileProvider() {
        try {
            // FileProvider's static sCache is emptied by reflection, so the next lookup builds
            // paths for the current test's files folder.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ date pickers
    /**
     * Picks a day in the date picker shown under this tag (materialdatetimepicker, an
     * android.app.DialogFragment), then presses its OK button, which hands the date to the picker's
     * listener.
     */
    @SuppressWarnings("deprecation")
    public void date(String tag, String ddMMyyyy) {
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog picker =
                (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) top().getFragmentManager().findFragmentByTag(tag);
        if (picker == null || picker.getDialog() == null || !picker.getDialog().isShowing()) {
            throw new AssertionError("no date picker " + tag + " on\n" + show());
        }
        String[] d = ddMMyyyy.split("/");
        // The dd/MM/yyyy parts are passed as year, month minus one (the picker counts months from
        // zero) and day.
        picker.onDayOfMonthSelected(Integer.parseInt(d[2]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[0]));
        // The date is handed to the listener only when OK is pressed.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }
}
