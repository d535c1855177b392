/*
 * Checks on a new home page whether the tenant has agreed to the GPT service agreement. If it has,
 * the page opens as usual. If not, a non-admin user gets a confirm box telling them to contact an
 * administrator, and an admin gets the agreement form as a modal dialog. Each dialog carries an
 * id: confirmCallBack matches the confirm id and closedCallBack matches the close action id.
 * closedCallBack then initializes the side bar when the tenant agreed, or closes the page
 * otherwise.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * gai首页插件<br>
 */
public class HomePagePlugin extends AbstractFormPlugin {
	private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
	private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";
	private static final String PARAM_AGREEMENT_TYPE = "agreementType";
	private static final String AGREEMENT_TYPE_TENANT = "tenantAgreement";
	private static final String AGREEMENT_TYPE_USER = "userAgreement";
	private static final String FORM_PRIVACY_POLICY = "gai_privacy_agreement";

	/**
	 * Callback id of the confirm box, matched in confirmCallBack.
	 */
	private static final String CONFIRM_AGREEMENT = "agreementConfirm";
	/**
	 * Action id of the agreement form's close, matched in closedCallBack. ShowCloseCallBack fires
	 * the same string.
	 */
	private static final String CLOSE_CALL_BACK_AGREEMENT = "agreementClose";

	@Override
	public void afterCreateNewData(EventObject e){
		// 获取当前用户是否为管理员
		long currUserId = RequestContext.get().getCurrUserId();
		String tenantId = RequestContext.get().getTenantId();
		// Looked up before the tenant check, so it is computed even when the method returns early.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(currUserId);
		//租户已经签订过，直接返回
		if (GptPrivacyHelper.isTenantAgree(tenantId)) {
			return;
		}
		if (!isAdmin) {
			//非管理员且未签署弹窗提示联系管理员
			Map<Integer, String> btnNameMap = new HashMap<>(2);
			btnNameMap.put(MessageBoxResult.OK.getValue(),"我知道了");
			getView().showConfirm("未签署服务处理协议，请联系管理员。","您的企业还未签署苍穹GPT服务协议，请联系管理员进行签署。",
					MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_AGREEMENT), btnNameMap);
		} else {
			//管理员未签署需弹框协议服务协议（含隐私政策、用户协议、租户协议）
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId(HomePagePlugin.FORM_PRIVACY_POLICY);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_AGREEMENT));
			// Tells the agreement form that it is shown for the tenant agreement.
			fsp.setCustomParam(PARAM_AGREEMENT_TYPE, AGREEMENT_TYPE_TENANT);
			getView().showForm(fsp);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		// Both conditions must hold, so any other result or callback id leaves the page open.
		if (CONFIRM_AGREEMENT.equals(callBackId) && MessageBoxResult.Cancel.equals(evt.getResult())) {
			getView().close();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		if(CLOSE_CALL_BACK_AGREEMENT.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// Any return value other than "tenantAgree", including null when the dialog closes
			// without one, falls to the else branch and closes the home page.
			if (returnData != null && "tenantAgree".equals(returnData)) {
				String rootPageId = GaiUtils.getRootPageId(getView());
				// The context cached for this root page supplies the chat session id that the side
				// bar config is built on.
				RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
				GaiInitConfig gaiInitConfig = new GaiInitConfig(rootPageIdContext.getChatSessionId());
				gaiInitConfig.setShowIcon(Boolean.TRUE);
				// Same remote service as the sync button in GaiTestPlugin, with the config passed
				// as a JSON string.
				DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit",
						new Object[] { rootPageId, JSON.toJSONString(gaiInitConfig)});
			} else {
				getView().close();
			}
		}
	}
}
