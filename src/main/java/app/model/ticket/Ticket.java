/*
 * Holds one ticket's fields as text. Several getters are aliases, so views that bind by different
 * names read the same field. getMonto and getHighlightText add a "$" prefix, and highlighting
 * follows isWinner.
 */
package app.model.ticket;

/**
 * A ticket of the day's list (APP_TICKETS): its id (the barcode), how it was delivered (printer,
 * whatsapp, none), number, security code, date, amount, status, contact and prize.
 */
public class Ticket {
    public String id;
    public String type;
    public String number;
    public String code;
    public String date;
    public String amount;
    public String status;
    public String contact;
    public String prize;

    public Ticket(String id, String type, String number, String code, String date, String amount, String status, String contact, String prize) {
        this.id = id;
        this.type = type;
        this.number = number;
        this.code = code;
        this.date = date;
        this.amount = amount;
        this.status = status;
        this.contact = contact;
        this.prize = prize;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDeliveryType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getTicketNumber() {
        return number;
    }

    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }

    /** The time part of the date (yyyy-MM-dd HH:mm:ss). */
    public String getHora() {
        // Returns the text after the first space. If there is no space, indexOf returns -1, so
        // substring(0) returns the whole string.
        return date.substring(date.indexOf(' ') + 1);
    }

    public String getAmount() {
        return amount;
    }

    public String getMonto() {
        return "$" + amount;
    }

    public String getStatus() {
        return status;
    }

    public String getEstatus() {
        return status;
    }

    public String getContact() {
        return contact;
    }

    public String getContactId() {
        return contact;
    }

    public String getPhone() {
        return contact;
    }

    /**
     * Apart from the public fields, this is the only setter, so the contact is the one value meant
     * to change after construction.
     */
    public void setContact(String contact) {
        this.contact = contact;
    }

    /** A ticket with a prize won. */
    public boolean isWinner() {
        // A prize of "0" or "0.00" gives false and "150" gives true. A null prize makes
        // parseDouble throw NullPointerException, and non-numeric text makes it throw
        // NumberFormatException.
        return Double.parseDouble(prize) > 0;
    }

    public boolean isHighlighted() {
        return isWinner();
    }

    public String getHighlightText() {
        return "$" + prize;
    }
}
