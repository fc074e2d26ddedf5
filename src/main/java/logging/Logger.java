/*
 * Sends warnings to the java.util.logging logger named soap; Locale.US keeps formatted numbers
 * independent of the default locale.
 */
package logging;

import java.util.Locale;

public class Logger {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("soap");

    /**
     * Formats the message with String.format and logs it at warning level.
     */
    public static void warn(String format, Object... args) {
        LOG.warning(String.format(Locale.US, format, args));
    }
}
