/*
 * Converts loosely typed values to int, long or boolean. Number instances are narrowed directly,
 * and anything else is parsed from its toString text.
 */
package daldario.util;

public class ValueConverter {

    public static int toInt(final Object objVal) throws NumberFormatException {

        if (objVal instanceof Number) {
            Number nbr = (Number) objVal;
            return nbr.intValue();
        }

        // A null argument reaches this toString call and throws NullPointerException; "12.5"
        // throws NumberFormatException.
        return Integer.parseInt(objVal.toString());
    }

    public static long toLong(final Object objVal) throws NumberFormatException {

        if (objVal instanceof Number) {
            Number nbr = (Number) objVal;
            return nbr.longValue();
        }

        return Long.parseLong(objVal.toString());
    }

    public static boolean toBoolean(final Object objVal) throws NumberFormatException {
        if (objVal instanceof java.lang.Boolean) {
            java.lang.Boolean b = (java.lang.Boolean) objVal;
            return b.booleanValue();
        }

        if (objVal instanceof Number) {
            Number nbr = (Number) objVal;
            // Only the integer part counts, so 0.5 narrows to 0 and gives false.
            return nbr.intValue() != 0;
        }

        return StringUtil.parseBoolean(objVal.toString());
    }

}
