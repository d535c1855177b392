/*
 * The agreement type passed in when the form opens is stored in the agreementtype field. Each
 * click reads it back to choose the tenant path or the user path, and both buttons end by closing
 * the form.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 服务协议：显示打开时指定的协议（用户协议或租户协议）。同意时保存签署记录并返回 userAgree / tenantAgree，
 * 不同意时用户协议返回 userDisagree、租户协议不返回；查看状态下不能签署
 */
public class GaiPrivacyAgreementPlugin extends AbstractFormPlugin {
    /**
     * Button keys, registered for clicks together and hidden together in view status.
     */
    private static final String KEY_AGREE = "btnagree";
    private static final String KEY_DISAGREE = "btndisagree";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_AGREE, KEY_DISAGREE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("agreementtype", this.getView().getFormShowParameter().getCustomParam("agreementType"));
        // With both buttons hidden, no click can sign or return data while viewing.
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
            this.getView().setVisible(Boolean.FALSE, KEY_AGREE, KEY_DISAGREE);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only a value equal to the tenant type key counts as tenant; any other value, including
        // null, takes the user path.
        boolean tenant = PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT.getKey().equals(this.getModel().getValue("agreementtype"));
        if (KEY_AGREE.equals(key)) {
            // The signature is stored before the result reaches the parent and the form closes.
            GptPrivacyHelper.sign(tenant);
            this.getView().returnDataToParent(tenant ? "tenantAgree" : "userAgree");
            this.getView().close();
        } else if (KEY_DISAGREE.equals(key)) {
            // Declining a tenant agreement closes the form without calling returnDataToParent.
            if (!tenant) {
                this.getView().returnDataToParent("userDisagree");
            }
            this.getView().close();
        }
    }
}
