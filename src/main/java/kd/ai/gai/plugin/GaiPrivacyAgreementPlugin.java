package kd.ai.gai.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 服务协议：显示打开时指定的协议（用户协议或租户协议）。同意时保存签署记录并返回 userAgree / tenantAgree，
 * 不同意时用户协议返回 userDisagree、租户协议不返回；查看状态下不能签署
 */
public class GaiPrivacyAgreementPlugin extends AbstractFormPlugin {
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
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
            this.getView().setVisible(Boolean.FALSE, KEY_AGREE, KEY_DISAGREE);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        boolean tenant = PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT.getKey().equals(this.getModel().getValue("agreementtype"));
        if (KEY_AGREE.equals(key)) {
            DynamicObject agreement = BusinessDataServiceHelper.newDynamicObject(tenant ? "gai_tenant_agreement" : "gai_user_agreement");
            if (tenant) {
                agreement.set("tenant", RequestContext.get().getTenantId());
            }
            agreement.set("user", RequestContext.get().getCurrUserId());
            agreement.set("agreetime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{agreement});
            this.getView().returnDataToParent(tenant ? "tenantAgree" : "userAgree");
            this.getView().close();
        } else if (KEY_DISAGREE.equals(key)) {
            if (!tenant) {
                this.getView().returnDataToParent("userDisagree");
            }
            this.getView().close();
        }
    }
}
