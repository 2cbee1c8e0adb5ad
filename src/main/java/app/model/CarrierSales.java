/*
 * Holds a carrier's code, name and icon resource, which are fixed at construction. It also holds a
 * sales count that starts at zero until setSales is called.
 */
package app.model;

/**
 * A phone carrier of the recharge screen, with its sales of the reported period.
 */
public class CarrierSales {
    public String code;
    public String name;
    public int iconRes;
    public int sales;

    public CarrierSales(String code, String name, int iconRes) {
        this.code = code;
        this.name = name;
        this.iconRes = iconRes;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Widens the int count to a float.
     */
    public float getSales() {
        return sales;
    }

    public void setSales(int sales) {
        this.sales = sales;
    }
}
