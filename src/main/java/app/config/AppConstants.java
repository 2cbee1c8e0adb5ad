/*
 * Holds eight fixed numeric strings as public static constants, two long keys and six five-digit
 * codes, for any code that reads them by name.
 */
package app.config;

public class AppConstants {


    public static final String firstKey = "150282747016984512";
    public static final String secondKey = "151328657248175200";
    public static final String thirdCode =  "21181";
    public static final String fourthCode =  "12800";
    public static final String fifthCode =  "16636";
    public static final String sixthCode =  "24459";
    public static final String seventhCode =  "16841";
    public static final String eighthCode =  "13525";


}
