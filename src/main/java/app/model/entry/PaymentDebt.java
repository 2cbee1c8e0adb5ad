/*
 * Holds an amount and a date as the text received. Both are set once by the constructor, and
 * nothing converts or validates them.
 */
package app.model.entry;

/**
 * A payment the seller made on his debt (PAGOS_DEUDAS_VENDEDOR).
 */
public class PaymentDebt {
    public String amount;
    public String date;

    public PaymentDebt(String amount, String date) {
        this.amount = amount;
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }
}
