/*
 * Named-service wrapper for the current user's and tenant's agreement state. It reads identity
 * from RequestContext and leaves storage to GptPrivacyHelper.
 */
package kd.ai.gai.core.mservice;

import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

/**
 * 生成式AI的业务服务（按名称调用）：当前用户、租户的服务协议
 */
public class GaiPrivacyService {

    public boolean isUserAgree() {
        return GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId());
    }

    public boolean isTenantAgree() {
        return GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId());
    }

    /**
     * 签署（sign 为 true）或撤销协议（类型为 PrivacyAgreementType 的 key），返回此后是否已签署
     */
    public boolean signPrivacyAgreement(String agreementType, boolean sign) {
        // Only the two keys are accepted, matched exactly. A null type also throws.
        boolean tenant = PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT.getKey().equals(agreementType);
        if (!tenant && !PrivacyAgreementType.USER_PRIVACY_POLICY.getKey().equals(agreementType)) {
            throw new KDBizException(String.format("协议类型不存在：%s", agreementType));
        }
        boolean signed = tenant ? isTenantAgree() : isUserAgree();
        // Acts only when the state must change, so signing twice adds no second row and revoking
        // an unsigned agreement deletes nothing. The result is sign itself: for example, sign true
        // when already signed returns true without writing.
        if (sign && !signed) {
            GptPrivacyHelper.sign(tenant);
        } else if (!sign && signed) {
            GptPrivacyHelper.revoke(tenant);
        }
        return sign;
    }
}
