/*
 * Holds one play as strings and converts between its forms. The lotteries are stored as server
 * ids: setLoteria turns typed codes into ids through LotteryRegistry, and getLotteryCodes turns
 * them back for display. The amount stays decimal text that getValorAmount parses. Many getters
 * return the same field under other names, so changing a field's format affects all of them.
 */
package app.lottery.client.model.entity;

import app.lottery.combinations.LotteryRegistry;
import app.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * One play of a ticket: the number (dots typed by the seller are only separators), the lotteries
 * it is played on (their ids, separated by commas, as the server takes them), the amount and the
 * play code (QN, PL, SP, TR, BO, MA, L3..L6, 3F/3B/4F/4B, CS/CB, PS/PB).
 */
public class Bet {
    public String numero;
    public String loteria;
    public String valor;
    public String jugstr;
    public boolean combined = false;

    public Bet(String numero, String loteria, String valor, String jugstr) {
        this.numero = numero;
        this.loteria = loteria;
        this.valor = valor;
        this.jugstr = jugstr;
    }

    /** The number as typed, dots included. */
    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    /** The number digits only. */
    public String getNumber() {
        // For "12.34" this gives "1234", and getNumeroDisplay gives "12-34".
        return numero.replace(".", "");
    }

    public String getLabel() {
        return getNumber();
    }

    public String getNumeroDisplay() {
        return numero.replace(".", "-");
    }

    /** The lottery ids, comma separated. */
    public String getLottery() {
        return loteria;
    }

    public String getLotteries() {
        return loteria;
    }

    /** The lottery codes, space separated, as the seller types them. */
    public String getLoteria() {
        return StringUtils2.join(getLotteryCodes(), " ");
    }

    /** Takes the lottery codes as typed (space separated) and keeps their ids. */
    public void setLoteria(String codes) {
        // Unknown codes are dropped without error, so with only AB registered, "AB ZZ" keeps just
        // AB's id.
        List<String> ids = new ArrayList<>();
        for (String code : codes.split(" ")) {
            if (LotteryRegistry.findLotteryByCode(code) != null) {
                ids.add(LotteryRegistry.findLotteryByCode(code).getId());
            }
        }
        // The ids are joined with commas, the form that getLevel and getLotteryCodes split again.
        this.loteria = StringUtils2.join(ids, ",");
    }

    /** The lottery codes, comma separated, for ticket lines. */
    public String getLotteryName() {
        return StringUtils2.join(getLotteryCodes(), ",");
    }

    public String getPlay() {
        return getLotteryName();
    }

    /** How many lotteries the play is on. */
    public int getLevel() {
        // Counts the comma-separated ids: "3,7" gives 2.
        return loteria.split(",").length;
    }

    public List<String> getLotteryCodes() {
        List<String> codes = new ArrayList<>();
        for (String id : loteria.split(",")) {
            // An id that LotteryRegistry doesn't know is shown as the raw id rather than dropped.
            codes.add(LotteryRegistry.hasLottery(id) ? LotteryRegistry.getLottery(id).getCode() : id);
        }
        return codes;
    }

    public String getValor() {
        return valor;
    }

    public String getValue() {
        return valor;
    }

    public String getMonto() {
        return valor;
    }

    public String getAmount() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public double getValorAmount() {
        // Throws NumberFormatException when valor isn't a number and NullPointerException when it
        // is null; getFormattedAmount and addAmount inherit this.
        return Double.parseDouble(valor);
    }

    public String getFormattedAmount() {
        return "$" + StringUtils2.formatTwoDecimals(getValorAmount());
    }

    /** Adds an amount to this play, as when an equal play is entered again. */
    public void addAmount(String amount) {
        // Adds as doubles and stores the result back as text: "5" plus "2.5" gives "7.5", and "5"
        // plus "2" gives "7.0", not "7".
        valor = String.valueOf(getValorAmount() + Double.parseDouble(amount));
    }

    public String getJugstr() {
        return jugstr;
    }

    public void setJugstr(String jugstr) {
        this.jugstr = jugstr;
    }

    public String getCode() {
        return jugstr;
    }

    public String getBetType() {
        return jugstr;
    }

    public String getPlayType() {
        return jugstr;
    }

    public String getPlayText() {
        return jugstr;
    }

    public String getType() {
        return jugstr;
    }

    public String getCombinacion() {
        return jugstr;
    }

    public boolean isCombined() {
        return combined;
    }
}
