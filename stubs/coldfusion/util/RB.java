/* Stand-in for the CFML server's string lookup (the host of the analyzer, which can't be had here). */
package coldfusion.util;

import java.util.ResourceBundle;

/**
 * Localised strings.
 */
public class RB {

    /** The string under key in the resource bundle named after cls. */
    public static String getString(Class<?> cls, String key) {
        return ResourceBundle.getBundle(cls.getName()).getString(key);
    }
}
