package kd.bos.instance;

/**
 * Stand-in for the host platform: this server instance.
 */
public class Instance {
    public static String getAppName() {
        return host.Host.setting("instance.name");
    }
}
