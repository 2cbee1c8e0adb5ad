/*
 * Carries one recharge's fields exactly as the constructor receives them. Nothing is parsed or
 * checked, so the amount stays text, and a field a list doesn't supply holds whatever the caller
 * passed in.
 */
package app.model;

/**
 * A phone recharge: its id, carrier, amount, phone, status (1 = done, 0 = voided) and date. The
 * voidable list has no date and the history has no id, phone or status.
 */
public class RechargeItem {
    public String id;
    public String company;
    public String amount;
    public String phone;
    /**
     * The status has no getter, so readers use the field directly.
     */
    public int status;
    public String date;

    public RechargeItem(String id, String company, String amount, String phone, int status, String date) {
        this.id = id;
        this.company = company;
        this.amount = amount;
        this.phone = phone;
        this.status = status;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getCompany() {
        return company;
    }

    public String getAmount() {
        return amount;
    }

    public String getPhone() {
        return phone;
    }

    public String getDate() {
        return date;
    }
}
