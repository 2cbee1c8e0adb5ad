/*
 * Drives the logged-in app through three configuration screens and checks each setting where it
 * takes effect. Ticket settings are clicked on their screen, then read back from the stub server's
 * stored terminal config or from which options the screen leaves enabled. Play settings are
 * checked through PlaySettingsFragment's static limit and through the rows the sale screen builds
 * after host.play, so those tests must back out of the settings before playing. The collector test
 * compares the code shown on screen with what the clipboard holds after the copy button.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.solrinex.app.activity.CobradorActivity;

import app.avatar.PlaySettingsFragment;

/** Ticket settings, play settings (read by the sale screen) and the collector screen. */
public class SettingsTest extends HostCase {

    /**
     * Opens the play settings, picks one answer for the palé question and backs out, leaving the
     * sale screen on top for the next host.play.
     */
    private void playSettings(String pale) {
        host.config("config_menu_jugadas");
        host.click("Palé en dos loterías");
        host.item(pale);
        host.back();
    }

    @Test
    public void ticketSettingsAreSavedAndSentToTheServer() throws Exception {
        host.login("1234");
        host.config("config_menu_ticket");
        shows("Combinar líneas del ticket");
        host.click("Detectar origen del ticket");
        host.click("Detectar números duplicados");
        host.item("Detectar y no permitir");
        host.click("Combinar líneas del ticket");
        // The changes reach the server asynchronously, so the config is read only after this
        // pause.
        host.waitMs(800);
        // Three clicks from the defaults: origin turned on gives 1, the "detect and refuse" choice
        // for duplicates gives 2, and combining, which starts on, is turned off and gives 0.
        assertEquals("{ticket_detectar_origen=1, ticket_detectar_duplicados=2, ticket_combinar=0}",
                host.server.getTerminalConfig(Host.SERIAL).toString());
        // The chosen duplicates option stays shown as that setting's current value.
        shows("Detectar y no permitir");
    }

    @Test
    public void originAndDuplicatesCanOnlyChangeWhileCombining() throws Exception {
        host.login("1234");
        host.config("config_menu_ticket");
        // Combining starts on, so origin detection can still be changed.
        assertTrue(host.find("Detectar origen del ticket").isEnabled());
        host.click("Combinar líneas del ticket");
        assertFalse(host.find("Detectar origen del ticket").isEnabled());
        assertFalse(host.find("Detectar números duplicados").isEnabled());

        // reopened, the screen reads the saved setting
        host.back();
        host.config("config_menu_ticket");
        // The off state of combining was saved, so the reopened screen starts with both dependent
        // options disabled.
        assertFalse(host.find("Detectar origen del ticket").isEnabled());
        host.click("Combinar líneas del ticket");
        // Turning combining back on enables them again.
        assertTrue(host.find("Detectar números duplicados").isEnabled());
    }

    @Test
    public void playSettingsAreSavedAndReadByTheSaleScreen() throws Exception {
        host.login("1234");
        host.config("config_menu_jugadas");
        host.click("Palé en dos loterías");
        host.item("Siempre super palé (SP)");
        host.click("Límite de jugadas por lotería");
        // The limit goes in through an input dialog and is saved only when its positive button is
        // pressed.
        host.input("5");
        host.button("positive");
        shows("Siempre super palé (SP)");
        host.back();
        // The limit is read through a static getter, the value the sale screen uses.
        assertEquals(5, PlaySettingsFragment.getPlayLotteryLimit());

        host.play("3456", "5", "Nacional", "Loteka");
        // A four-digit number on two lotteries becomes a super palé with no question asked,
        // because of the setting chosen above.
        assertEquals("SP 3456 NA LK 5;", host.rows());
    }

    @Test
    public void thePaleQuestionIsRememberedOrNeverAskedAsSet() throws Exception {
        host.login("1234");
        playSettings("Recordar la última elección");
        host.play("3456", "5", "Nacional", "Loteka");
        // With "remember" set, the first play still asks, and the answer is stored.
        host.item("Palé");
        // No lotteries and no question: the stored answer and the previous play's lotteries are
        // reused, giving a second PL row on NA LK.
        host.play("7890", "5");
        assertEquals("PL 3456 NA LK 5;PL 7890 NA LK 5;", host.rows());

        playSettings("Siempre palé (PL)");
        host.play("1122", "5", "Nacional", "Loteka");
        // The earlier rows remain because nothing was sold in between; the new play is a palé with
        // no question asked.
        assertEquals("PL 3456 NA LK 5;PL 7890 NA LK 5;PL 1122 NA LK 5;", host.rows());
    }

    @Test
    public void theCollectorScreenCopiesItsCode() throws Exception {
        host.login("1234");
        host.config("config_menu_cobrador");
        assertEquals(CobradorActivity.class, host.top().getClass());
        // The code is taken from the screen, so the test does not depend on its value.
        String code = ((TextView) host.find("tv_invoice_code")).getText().toString();
        shows("[tv_invoice_code] " + code);
        host.click("bt_copy_code");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put exactly that text as the first item of the primary clip.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
