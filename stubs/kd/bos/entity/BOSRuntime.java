package kd.bos.entity;

/**
 * Stand-in for the host platform: facts about the running platform. The platform's own apps have numbers that
 * start with "bos".
 */
public class BOSRuntime {
    public static boolean isBOSApp(String appNumber) {
        return appNumber.startsWith("bos");
    }
}
