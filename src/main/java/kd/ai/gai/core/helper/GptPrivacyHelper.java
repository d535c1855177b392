package kd.ai.gai.core.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 服务协议签署情况：用户协议按用户，租户协议按租户
 */
public class GptPrivacyHelper {

    private GptPrivacyHelper() {
    }

    public static boolean isUserAgree(Long userId) {
        return QueryServiceHelper.exists("gai_user_agreement", new QFilter[]{new QFilter("user", QCP.equals, userId)});
    }

    public static boolean isTenantAgree(String tenantId) {
        return QueryServiceHelper.exists("gai_tenant_agreement", new QFilter[]{new QFilter("tenant", QCP.equals, tenantId)});
    }

    /**
     * 当前用户签署用户协议，或为当前租户签署租户协议
     */
    public static void sign(boolean tenant) {
        DynamicObject agreement = BusinessDataServiceHelper.newDynamicObject(tenant ? "gai_tenant_agreement" : "gai_user_agreement");
        if (tenant) {
            agreement.set("tenant", RequestContext.get().getTenantId());
        }
        agreement.set("user", RequestContext.get().getCurrUserId());
        agreement.set("agreetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{agreement});
    }
}
