/* Stand-in for the host platform: localized texts. */
package kd.bos.dataentity.resource;

/**
 * Gives the text itself, the one locale the stand-in has; formatted when arguments are given.
 */
public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
