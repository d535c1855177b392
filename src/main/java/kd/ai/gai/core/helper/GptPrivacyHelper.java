/*
 * Reads and writes agreement rows in two entities: user agreements filtered by the user field,
 * tenant agreements by the tenant field. Checks use exists with a single-field filter. revoke
 * deletes every matching row, and sign inserts a new row stamped with the time. The current user
 * and tenant come from RequestContext.
 */
package kd.ai.gai.core.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 服务协议签署情况：用户协议按用户，租户协议按租户
 */
public class GptPrivacyHelper {

    private GptPrivacyHelper() {
    }

    private static final String USER_AGREEMENT = "gai_user_agreement";
    private static final String TENANT_AGREEMENT = "gai_tenant_agreement";

    public static boolean isUserAgree(Long userId) {
        return QueryServiceHelper.exists(USER_AGREEMENT, userFilter(userId));
    }

    public static boolean isTenantAgree(String tenantId) {
        return QueryServiceHelper.exists(TENANT_AGREEMENT, tenantFilter(tenantId));
    }

    /**
     * 撤销当前用户的用户协议，或当前租户的租户协议
     */
    public static void revoke(boolean tenant) {
        if (tenant) {
            // Removes every row for the tenant, however many exist.
            DeleteServiceHelper.delete(TENANT_AGREEMENT, tenantFilter(RequestContext.get().getTenantId()));
        } else {
            DeleteServiceHelper.delete(USER_AGREEMENT, userFilter(RequestContext.get().getCurrUserId()));
        }
    }

    private static QFilter[] userFilter(Long userId) {
        return new QFilter[]{new QFilter("user", QCP.equals, userId)};
    }

    private static QFilter[] tenantFilter(String tenantId) {
        return new QFilter[]{new QFilter("tenant", QCP.equals, tenantId)};
    }

    /**
     * 当前用户签署用户协议，或为当前租户签署租户协议
     */
    public static void sign(boolean tenant) {
        // Inserts a new row on each call. Callers wanting one row per user or tenant check first,
        // as GaiPrivacyService does.
        DynamicObject agreement = BusinessDataServiceHelper.newDynamicObject(tenant ? TENANT_AGREEMENT : USER_AGREEMENT);
        if (tenant) {
            agreement.set("tenant", RequestContext.get().getTenantId());
        }
        // Set for both kinds, so a tenant row also records the signing user.
        agreement.set("user", RequestContext.get().getCurrUserId());
        agreement.set("agreetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{agreement});
    }
}
