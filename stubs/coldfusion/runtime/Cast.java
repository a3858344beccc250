/* Stand-in for the CFML server's value casts (the host of the analyzer, which can't be had here). */
package coldfusion.runtime;

/**
 * Casts of CFML values.
 */
public class Cast {

    /**
     * CFML truth: yes/true and no/false in any case, and numbers, 0 being false. Anything else
     * throws NumberFormatException.
     */
    public static boolean _boolean(String value) {
        String v = value.trim();
        if (v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true"))
            return true;
        if (v.equalsIgnoreCase("no") || v.equalsIgnoreCase("false"))
            return false;
        return Double.parseDouble(v) != 0;
    }
}
