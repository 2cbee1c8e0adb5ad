/*
 * getCode and getName both return the ticket number, and getValue and getPrize both return the
 * prize. A view that binds by either name therefore gets the same text.
 */
package app.model.entry;

/**
 * A winning ticket (APP_TICKETS_GANADORES): its number, prize and date.
 */
public class WinningTicket {
    public String ticket;
    public String value;
    public String date;

    public WinningTicket(String ticket, String value, String date) {
        this.ticket = ticket;
        this.value = value;
        this.date = date;
    }

    public String getCode() {
        return ticket;
    }

    public String getName() {
        return ticket;
    }

    public String getValue() {
        return value;
    }

    public String getPrize() {
        return value;
    }

    public String getDate() {
        return date;
    }
}
