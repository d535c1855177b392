/*
 * Lists the two agreement types, each with the agreementType value used to open its page.
 */
package kd.ai.gai.core.privacy.model;

/**
 * 服务协议类型：key 为打开协议页面时的参数 agreementType
 */
public enum PrivacyAgreementType {
    USER_PRIVACY_POLICY("userAgreement"),
    TENANT_PRIVACY_AGREEMENT("tenantAgreement");

    private final String key;

    PrivacyAgreementType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
