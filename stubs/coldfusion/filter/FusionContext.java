/* Stand-in for the CFML server's request context (the host of the analyzer, which can't be had here). */
package coldfusion.filter;

/**
 * The context of the request a thread is serving.
 */
public class FusionContext {
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    /** Handed to the compiler's translator. */
    public Object application;

    public static FusionContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(FusionContext context) {
        current.set(context);
    }
}
