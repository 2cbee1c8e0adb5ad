/*
 * Holds the last loaded sales summary in static fields shared by all callers, with amounts kept as
 * server strings and one flag for recharges.
 */
package app.report;

import app.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesSummary {

    public static String date;
    public static String rechargesTotal;
    public static String sales;
    public static String prizes;
    public static String commission;
    public static String rechargeCommission;
    public static String totalCommission;
    public static String result;

    public static boolean hasRecharges;

    /**
     * Reads keys in order; a missing key leaves later fields from the previous load, and the
     * failure is only printed and logged.
     */
    public static void loadFromJson(JSONObject obj) {
        try {
            date = obj.getString("fecha");
            rechargesTotal = obj.getString("recargas");
            sales = obj.getString("ventas");
            prizes = obj.getString("premios");
            result = obj.getString("resultado");
            commission = obj.getString("comision");
            rechargeCommission = obj.getString("recargas_comision");
            totalCommission = obj.getString("comision_total");
            hasRecharges = obj.getBoolean("has_recargas");


        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.logJsonException(e);
        }
    }
}
