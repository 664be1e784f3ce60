// Stand-in for the Bukkit API (org.bukkit.util.NumberConversions): number helpers the other stand-ins use.
package org.bukkit.util;

public final class NumberConversions {

    private NumberConversions() {
    }

    public static int floor(double num) {
        int floor = (int) num;
        return floor == num ? floor : floor - (int) (Double.doubleToRawLongBits(num) >>> 63);
    }

    public static double toDouble(Object object) {
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        try {
            return object == null ? 0 : Double.parseDouble(object.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float toFloat(Object object) {
        return (float) toDouble(object);
    }

    public static int toInt(Object object) {
        if (object instanceof Number) {
            return ((Number) object).intValue();
        }
        try {
            return object == null ? 0 : Integer.parseInt(object.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long toLong(Object object) {
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        try {
            return object == null ? 0 : Long.parseLong(object.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
