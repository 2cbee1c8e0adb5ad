/*
 * Defines string constants under readable English field names, whose values are the actual
 * identifiers, grouped by the section comments. ACTION_KEY holds the plain string "action"; every
 * other field holds one identifier, and no two fields share a value. The class has no state and no
 * methods, so nothing depends on call order.
 */
package app.core;

public class ActionKeys {

    /**
     * Being public static final Strings set from literals, these are compile-time constants copied
     * into every class that reads them, so a changed value takes effect only once those classes
     * are recompiled too.
     */
    public static final String ACTION_KEY = "action";

    /**
     * Registro local
     */
    public static final String TOUCH_USER = "TOUCH_USUARIO";
    /**
     * Field names do not map one to one onto their values: TOUCH_SELLER_PANEL is
     * "PANEL_TOUCH_VENDEDOR" and SELL below is "APP_VENDER", so search for the string value, not
     * the field name, when matching it elsewhere.
     */
    public static final String TOUCH_PRINTER = "TOUCH_PRINTER";
    public static final String TOUCH_SELLER_PANEL = "PANEL_TOUCH_VENDEDOR";
    public static final String TOUCH_COMPANY_PANEL = "PANEL_TOUCH_EMPRESA";
    public static final String TOUCH_TERMINAL = "TOUCH_TERMINAL";
    public static final String TOUCH_LOTTERY_PANEL = "PANEL_TOUCH_LOTERIA";
    public static final String TOUCH_APP = "TOUCH_APP";

    /**
     * Localización
     */
    public static final String LOCATION = "APP_LOCATION";
    public static final String GPS_ON = "APP_GPS_ON";
    public static final String GPS_OFF = "APP_GPS_OFF";

    /**
     * Ventas
     */
    public static final String SELL = "APP_VENDER";
    public static final String COPY = "APP_COPIAR";
    public static final String CANCEL = "APP_ANULAR";
    public static final String PAY = "APP_PAGAR";
    public static final String DRAWS = "APP_SORTEOS";
    public static final String TICKETS = "APP_TICKETS";
    public static final String BALANCE = "APP_BALANCE";
    /**
     * "APP_VENDER" is a prefix of this value, as "APP_TICKETS" is of the WINNING_TICKETS value and
     * "APP_ANULAR" and "APP_PAGAR" are of the _CODIGO and _BARCODE values; the values stay
     * distinct only under whole-string equality, not under prefix matching.
     */
    public static final String SELL_LIMITS_CHECK = "APP_VENDER_LIMITES_CHECK";
    public static final String REPORT = "APP_REPORTE";
    public static final String TICKET_PLAYS = "APP_TICKETJUGADAS";
    public static final String TICKET_VOID_REQUEST = "APP_TICKET_REQUEST_VOID";
    public static final String CANCEL_CODE = "APP_ANULAR_CODIGO";
    public static final String CANCEL_BARCODE = "APP_ANULAR_BARCODE";
    public static final String PAY_CODE = "APP_PAGAR_CODIGO";
    public static final String PAY_BARCODE = "APP_PAGAR_BARCODE";
    public static final String COMBINE = "APP_COMBINAR";
    public static final String UPDATE_TICKET_CONTACT = "APP_UPDATE_TICKET_CONTACT";
    public static final String CASH_CLOSE = "APP_CUADRE";

    /**
     * Seguridad
     */
    public static final String LOGOUT = "APP_LOGOUT";
    public static final String LOGIN = "APP_LOGIN";
    public static final String AUTO_LOGIN = "APP_AUTOLOGIN";
    public static final String CHANGE_PASSWORD = "APP_CAMBIO_CLAVE";
    public static final String PIN = "APP_PIN";

    /**
     * Registros & Config
     */
    public static final String REGISTER_DEVICE = "APP_REGISTER_DEVICE";
    /**
     * Not every value begins with APP_: this one puts APP last, and the touch, panel, theme, debt,
     * download and CATCH_ERROR values have no APP part at all.
     */
    public static final String CONFIG = "CONFIG_APP";
    public static final String UPDATE = "APP_UPDATE";
    public static final String NOTIFY = "APP_NOTIFY";
    public static final String CONNECT = "APP_CONNECT";
    public static final String ERROR = "APP_ERROR";

    /**
     * Tema
     */
    public static final String CHANGE_AVATAR = "CHANGE_AVATAR";
    public static final String CHANGE_PICTURE = "CHANGE_PIC";
    public static final String CHANGE_BACKGROUND = "CHANGE_BG";
    public static final String CHANGE_THEME = "CHANGE_THEME";
    public static final String CONTACTS = "APP_CONTACTOS";

    /**
     * Deudas
     */
    public static final String SELLER_DEBT_PAYMENTS = "PAGOS_DEUDAS_VENDEDOR";

    /**
     * Changeicon
     */
    public static final String CHANGE_APP_ICON = "APP_CHANGE_APP_ICON";

    /**
     * Presencia
     */
    public static final String ONLINE = "APP_ONLINE";
    public static final String AWAY = "APP_AWAY";

    /**
     * Tickets ganadores
     */
    public static final String WINNING_TICKETS = "APP_TICKETS_GANADORES";

    /**
     * Actualizacion
     */
    public static final String DOWNLOAD_APK = "DL_APK";

    /**
     * Recargas
     */
    public static final String RECHARGE_REQUEST = "APP_RECARGAS_REQUEST";
    public static final String RECHARGE_REQUEST_LIST = "APP_RECARGAS_REQUEST_LIST";
    public static final String RECHARGE_HISTORY = "APP_RECARGAS_HISTORY";
    public static final String RECHARGE_REQUEST_BALANCE = "APP_RECARGAS_REQUEST_SALDO";

    /**
     * Errores
     */
    public static final String CATCH_ERROR = "CATCH_ERROR";
}
