/*
 * Small string helpers: case and separator conversion, quoting, hex dumps, number formatting with
 * a dot decimal and no trailing zeros, dotted version comparison, random digit strings, and lookup
 * of string and drawable resources by name. Every method is static, and the only shared state is
 * one Random.
 */
package ch.feller.common.utils.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Random;

public class StringUtils {

    /**
     * str must be non-empty; only the first character changes, e.g. "light" gives "Light".
     */
    public static String capitalize(String str) {
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static String quote(String s) {
        if (s == null) {
            return "\"\"";
        }
        // Embedded double quotes are escaped with a backslash, so a"b becomes "a\"b".
        return '"' + s.replace("\"", "\\\"") + '"';
    }

    public static String camelToUnderscore(String str) {
        // Inserts an underscore before each uppercase letter that follows another character, then
        // lowercases, so "switchType" gives "switch_type"; a leading capital gets no underscore.
        return str.replaceAll("(.)(\\p{Upper})", "$1_$2").toLowerCase();
    }

    public static String underscoreToCamel(String str) {
        String result = str;
        for (int i = 0; i < result.length() - 1; i++) {
            // Example: in "switch_type", i=6 finds "_t", and every occurrence of it becomes "T",
            // giving "switchType". An underscore followed by a digit, an uppercase letter or
            // nothing is kept.
            if (result.charAt(i) == '_' && Character.isLowerCase(result.charAt(i + 1))) {
                result = result.replace(result.substring(i, i + 2), Character.toString(Character.toUpperCase(result.charAt(i + 1))));
            }
        }
        return result;
    }

    public static String getHexString(byte[] arr, String separator) {
        StringBuilder formatted = new StringBuilder(arr.length * 3);
        for (byte b: arr) {
            if (formatted.length() > 0) {
                formatted.append(separator);
            }
            // With a byte, %02x prints the unsigned value, so {10, -1} joined with ":" gives
            // "0a:ff".
            formatted.append(String.format("%02x", b));
        }
        return formatted.toString();
    }

    public static String getHexString(List<Integer> list, String separator) {
        StringBuilder formatted = new StringBuilder(list.size() * 3);
        for (int b: list) {
            if (formatted.length() > 0) {
                formatted.append(separator);
            }
            // Values 0 to 255 give two digits; larger values print all of their hex digits.
            formatted.append(String.format("%02x", b));
        }
        return formatted.toString();
    }

    public static int getResourceIdByName(String type, String name, Context context) {
        if (name == null) {
            return 0;
        }

        try {
            String pkgName = context.getPackageName();
            // getIdentifier returns 0 when no resource of that type and lowercased name exists, so
            // 0 always means not found here.
            return context.getResources().getIdentifier(name.toLowerCase(), type, pkgName);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getStringResourceByName(String name, Context context) {
        // Only names that begin with "str_", in any case, are looked up; any other name, and any
        // name with no matching resource, is returned unchanged.
        if (name != null && name.toLowerCase().startsWith("str_")) {
            int resId = getResourceIdByName("string", name, context);
            if (resId > 0) {
                try {
                    return context.getString(resId);
                } catch (Exception e) {
                    return name;
                }
            }
        }
        return name;
    }

    public static Drawable getDrawableResourceByName(String name, Context context) {
        // Returns null when the name is null, no drawable has that name, or loading it throws.
        int resId = getResourceIdByName("drawable", name, context);
        if (resId > 0) {
            try {
                return context.getResources().getDrawable(resId);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** Converts a float to a string, using floating point format. */
    public static String formatFloat(float f) {
        // Example: 1.5f formats as "1.5000000" and trims to "1.5"; 100f goes from "100.00000" to
        // "100." to "100"; in scientific form, "1.0000000e-05" becomes "1e-05".
        return String.format("%.8g", f)
                .replace(',', '.')  // just in case German locale was set
                .replaceFirst("(\\.\\d*?)0+(e|$)", "$1$2")
                .replaceFirst("\\.(e|$)", "$1");
    }

    /** Converts a double to a string, using floating point format. */
    public static String formatDouble(double d) {
        return String.format("%.17g", d)
                .replace(',', '.')  // just in case German locale was set
                .replaceFirst("(\\.\\d*?)0+(e|$)", "$1$2")
                .replaceFirst("\\.(e|$)", "$1");
    }

    /** Converts a double to a string with one digit after decimal point. */
    public static String formatDotOne(double d) {
        // Example: 2.0 gives "2", 2.5 stays "2.5", and 2.04 rounds to "2.0" and then becomes "2".
        return String.format("%.1f", d)
                .replace(',', '.')  // just in case German locale was set
                .replaceFirst("\\.?0+(e|$)", "$1");
    }

    public static int versionCompare(String str1, String str2) {
        try {
            String[] vals1 = str1.split("\\.");
            String[] vals2 = str2.split("\\.");
            int i = 0;

            // Segments are compared as text first, and the loop stops at the first segment that
            // differs.
            while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
                i++;
            }

            // compare first non-equal ordinal number
            if (i < vals1.length && i < vals2.length) {
                // Example: "1.2.10" against "1.2.9" compares 10 with 9 and returns 1; when one
                // version is a prefix of the other, the longer one is greater, so "1.2" against
                // "1.2.0" returns -1.
                return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
            } else {
                return Integer.signum(vals1.length - vals2.length);
            }
        } catch (NumberFormatException ex) {
            // A non-numeric differing segment returns Integer.MAX_VALUE, which lies outside the -1
            // to 1 range of the other results.
            return Integer.MAX_VALUE;
        }
    }

    static final String AB = "0123456789";
    static Random rnd = new Random();

    /**
     * Draws len characters, each uniformly from the ten digits, using the shared Random; len 0
     * gives an empty string.
     */
    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        }
        return sb.toString();
    }
}
