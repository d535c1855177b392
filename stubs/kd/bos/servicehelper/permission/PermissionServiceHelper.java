package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: permissions. No data rule is set up here, so the data rule filter lets the
 * current user see every row (every row has a pk).
 */
public class PermissionServiceHelper {
    public static QFilter getOperationRuleFilter(String appId, String entityId, String operation, StringBuilder message) {
        return new QFilter("id", "!=", null);
    }
}
