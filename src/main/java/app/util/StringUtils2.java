/*
 * Static string helpers for number formatting, padding, joining, splitting, case changes and
 * emptiness checks. Some accept null and return it or an empty value. Others call methods on their
 * argument, so they need non-null input.
 */
package app.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils2 {
    /**
     * The throwing constructor keeps the class to static use.
     */
    public StringUtils2() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String formatTwoDecimals(double d) {
        // Rounds to two places, drops the sign and pads one trailing zero; for example, -3.5 gives
        // "3.50" and 2.0 gives "2.00".
        double temp = (double) Math.round(d * 100) / 100;
        temp = Math.abs(temp);
        String value = Double.toString(temp);
        int index = value.indexOf('.');
        if (value.length() - index - 1 < 2) {
            value = value.concat("0");
        }
        return value;
    }

    public static String padCenter(String text, int width) {
        return padCenter(text, width, ' ');
    }

    public static String padCenter(String text, int width, char padChar) {
        if (text == null || width <= text.length()) {
            return text;
        }

        // The left side gets the floor of the spare width and the loop fills the rest on the
        // right. For example, "ab" at width 7 gets two pad chars before and three after.
        int padding = (width - text.length()) / 2;
        StringBuilder sb = new StringBuilder(width);

        for (int i = 0; i < padding; i++) {
            sb.append(padChar);
        }
        sb.append(text);
        while (sb.length() < width) {
            sb.append(padChar);
        }
        return sb.toString();
    }

    public static String join(List<String> list, String separator) {
        int size = list.size();
        if (size == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder(list.get(0));
        for (int i = 1; i < size; i++) {
            sb.append(separator).append(list.get(i));
        }

        return sb.toString();
    }

    public static String join(String[] array, String separator) {
        return join(Arrays.asList(array), separator);
    }

    public static boolean hasLetter(String str) {
        return str.matches(".*[a-zA-Z].*");
    }

    public static boolean equalsIgnoreCaseSafe(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }

        return str1.equalsIgnoreCase(str2);
    }

    /**
     * Divide una cadena en sub-cadenas de un tamaño dado. El tamano del ultimo puede ser menor.
     */
    public static List<String> splitByLength(String theString, int lenght) {
        // Ceiling division presizes the list; for example, length 5 in pieces of 2 gives "ab",
        // "cd", "e". A length of 0 divides by zero.
        int size = (theString.length() + lenght - 1) / lenght;
        List<String> result = new ArrayList<>(size);
        for (int i = 0; i < theString.length(); i += lenght) {
            result.add(theString.substring(i, Math.min(theString.length(), i + lenght)));
        }
        return result;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNumber(String s) {
        if (s.length() == 0) {
            return false;
        }

        // Only digits and dots pass, so signs and exponents fail here. parseDouble then rejects
        // inputs such as "." or "1.2.3".
        if (!s.matches("^[0-9.]+$")) {
            return false;
        }

        try {
            Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static int safeLength(String text) {
        return text == null ? 0 : text.length();
    }

    public static String lowerFirstChar(String str) {
        // Adding 32 is the ASCII gap from upper to lower case, e.g. 'A' (65) to 'a' (97).
        // capitalize subtracts it instead.
        return !isEmpty(str) && Character.isUpperCase(str.charAt(0)) ?
                (char) (str.charAt(0) + 32) + str.substring(1) :
                str;
    }

    public static String formatThousands(String str) {
        double value = Double.parseDouble(str);
        // Groups thousands and always shows two decimals; for example, "1234567.5" gives
        // "1,234,567.50". The separators follow the default locale, and values below 1 get no
        // leading zero.
        DecimalFormat df = new DecimalFormat("#,###.00");
        return df.format(value);
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String reverse(String text) {
        int n = safeLength(text);
        if (n <= 1) {
            return text;
        }
        int halfLength = n >> 1;
        char[] chars = text.toCharArray();
        // Swaps from both ends toward the middle as n shrinks, so the middle char of an odd length
        // stays in place.
        for (int i = 0; i < halfLength; ++i, --n) {
            char tmp = chars[i];
            chars[i] = chars[n - 1];
            chars[n - 1] = tmp;
        }
        return new String(chars);
    }

    public static List<String> splitPairs(String code) {
        return splitByLength(code, 2);
    }

    public static String[] splitChars(String text) {
        // The lookahead splits between each pair of chars but not before the first, so "abc" gives
        // "a", "b", "c".
        return text.split("(?!^)");
    }

    public static String[] splitBySpace(String text) {
        // Each single space splits, so runs of spaces give empty elements.
        return text.split(" ");
    }

    public static String capitalize(String str) {
        return !isEmpty(str) && Character.isLowerCase(str.charAt(0)) ?
                (char) (str.charAt(0) - 32) + str.substring(1) :
                str;
    }
}
