package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: permissions. No data rule is set up here, so the data rule filter lets the
 * current user see every row (every row has a pk).
 */
public class PermissionServiceHelper {
    /** Whether the user is an administrator: one of those the setting admin.users names. */
    public static boolean isAdminUser(long userId) {
        return java.util.Arrays.asList(host.Host.setting("admin.users").split(",")).contains(String.valueOf(userId));
    }

    public static QFilter getOperationRuleFilter(String appId, String entityId, String operation, StringBuilder message) {
        return new QFilter("id", "!=", null);
    }
}
