package kd.ai.gai.core.helper;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
