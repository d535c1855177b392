/*
 * Relays a form's close event to the page named by its action id by firing "agreementClose" on
 * that page's plugins. It then sends that page's view through the closing form's controller.
 */
package kd.ai.gai.plugin;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;

/**
 * 将协议页面的关闭回调转发给 actionId 所指页面的插件
 */
public class ShowCloseCallBack implements ICloseCallBack {
	// 单据界面关闭时处理
	public void closedCallBack(ClosedCallBackEvent e) {
		// The action id carries the target page id, not an action name.
		String pageId = e.getActionId();
		IFormView view = SessionManager.getCurrent().getView(pageId);
		FormViewPluginProxy service = view.getService(FormViewPluginProxy.class);
		// "agreementClose" is the same action id that HomePagePlugin's closedCallBack checks for.
		service.fireClosedCallBack(new CloseCallBack(GaiAssistantPlugin.class.getName(), "agreementClose"), e.getReturnData());

		FormController controller = (FormController)e.getSource();
		// Runs after the callback has fired, so any view changes it made are included when the
		// target view is sent.
		controller.getView().sendFormAction(view);
	}
}
