/*
 * Holds the last loaded daily account summary in static fields that every caller shares. Amounts
 * are kept as the strings the server sent, ready to display without parsing. The boolean flags
 * tell which optional lines apply. Each load overwrites the fields one by one in key order.
 */
package app.report;

import app.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DailySummary {

    public static String date;
    public static String rechargesTotal;
    public static String sales;
    public static String prizes;
    public static String result;
    public static String prizePayments;
    public static String loans;
    public static String previousDebt;
    public static String subtotal;
    public static String salesCommission;
    public static String rechargeCommission;
    public static String debtPayments;
    public static String balance;
    public static String commission;

    public static boolean hasRecharges;
    public static boolean hasRechargeCommission;
    public static boolean hasSalesCommission;
    public static boolean hasPrizePayments;
    public static boolean hasLoans;
    public static boolean hasDebtPayments;

    /**
     * Keys are read in order; if one is missing, fields already read keep new values and later
     * ones keep the values from the previous load, so the summary can mix two days.
     */
    public static void loadFromJson(JSONObject obj) {
        try {
            date = obj.getString("fecha");
            rechargesTotal = obj.getString("recargas");
            sales = obj.getString("ventas");
            prizes = obj.getString("premios");
            result = obj.getString("resultado");
            prizePayments = obj.getString("pagos_premios");
            loans = obj.getString("prestamos");
            previousDebt = obj.getString("deuda_anterior");
            subtotal = obj.getString("subtotal");
            salesCommission = obj.getString("comision_ventas");
            rechargeCommission = obj.getString("comision_recargas");
            debtPayments = obj.getString("pagos_deudas");
            balance = obj.getString("balance");
            commission = obj.getString("comision");

            // These flags are read only after every amount string was read successfully.
            hasRecharges = obj.getBoolean("has_recargas");
            hasRechargeCommission = obj.getBoolean("has_comision_recargas");
            hasSalesCommission = obj.getBoolean("has_comision_ventas");
            hasPrizePayments = obj.getBoolean("has_pagos_premios");
            hasLoans = obj.getBoolean("has_prestamos");
            hasDebtPayments = obj.getBoolean("has_pagos_deudas");

        } catch (JSONException e) {
            // The stack trace is printed and the exception logged; nothing is rethrown, so callers
            // cannot tell a partial load from a full one.
            e.printStackTrace();
            LogUtils.logJsonException(e);
        }
    }
}
