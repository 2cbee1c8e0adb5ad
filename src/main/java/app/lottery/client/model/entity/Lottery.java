/*
 * A server record for one lottery, with checks derived from it. isEnabled and isOpen read the
 * status and hours as the server sent them. The is* format tests compare formato with
 * LotteryRegistry's constants, and the has*Plays methods group those tests into families of plays.
 */
package app.lottery.client.model.entity;

import app.lottery.combinations.LotteryRegistry;
import app.util.TimeUtils;

/**
 * A lottery as the server lists it: its format (the family of plays it takes), code, name, the
 * hours it sells (HH:mm, server time) and its status (1 = active).
 */
public class Lottery {
    public String id;
    public String formato;
    public String abreviado;
    public String nombre;
    public String apertura;
    public String cierre;
    public int estatus;

    public Lottery(String id, String formato, String abreviado, String nombre, String apertura, String cierre, int estatus) {
        this.id = id;
        this.formato = formato;
        this.abreviado = abreviado;
        this.nombre = nombre;
        this.apertura = apertura;
        this.cierre = cierre;
        this.estatus = estatus;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return abreviado;
    }

    public String getAlias() {
        return abreviado;
    }

    public String getName() {
        return nombre;
    }

    public String getDisplayName() {
        return nombre;
    }

    public String getDescription() {
        return nombre;
    }

    public boolean isEnabled() {
        return estatus == 1;
    }

    /**
     * Active, and the server's clock is within its selling hours.
     */
    public boolean isOpen() {
        String now = TimeUtils.currentHourMinute();
        // The hours are compared as text, which matches time order only while both sides are
        // zero-padded HH:mm, and the closing minute itself is excluded. With apertura "08:00" and
        // cierre "20:30", "20:29" is open and "20:30" is not.
        return isEnabled() && now.compareTo(apertura) >= 0 && now.compareTo(cierre) < 0;
    }

    public boolean isDominicana() {
        // The constant is the receiver, so a null formato gives false instead of throwing.
        return LotteryRegistry.DOMINICANA.equals(formato);
    }

    public boolean isCash3() {
        return LotteryRegistry.CASH3.equals(formato);
    }

    public boolean isPlay4() {
        return LotteryRegistry.PLAY4.equals(formato);
    }

    public boolean isBorlette() {
        return LotteryRegistry.BORLETTE.equals(formato);
    }

    public boolean isAmericana() {
        return LotteryRegistry.AMERICANA.equals(formato);
    }

    /** Pick plays (straight, box, front/back): the American draws. */
    public boolean hasPickPlays() {
        // A Cash3 or Play4 lottery counts here as well as an Americana one.
        return isAmericana() || isCash3() || isPlay4();
    }

    /** Borlette and loto plays. */
    public boolean hasLotoPlays() {
        return isBorlette();
    }

    /** Quiniela, palé and tripleta: the Dominican draws. */
    public boolean hasPalePlays() {
        return isDominicana();
    }
}
