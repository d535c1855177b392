package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform: localized texts. The text given is the one language here; arguments fill its
 * format.
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
