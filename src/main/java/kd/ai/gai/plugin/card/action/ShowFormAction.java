/*
 * Opens a plain form with the configured show type and optional target key. The bill and list
 * actions extend it and share formId, showType and targetKey.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ShowFormAction extends NavigationAction {
	protected String formId;

	public String getFormId() {
		return formId;
	}
	protected ShowType showType;
	protected String targetKey;

	public ShowFormAction(String formId, ShowType showType) {
		// An empty target key means no target is set on the open style.
		this(formId, showType, "");
	}

	public ShowFormAction(String formId, ShowType showType, String targetKey) {
		this.formId = formId;
		this.showType = showType;
		this.targetKey = targetKey;
	}

	@Override
	public void operate(IFormView iFormView) {
		// 显示表单
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(this.formId);
		parameter.getOpenStyle().setShowType(showType);
		// The target key is applied only when non-empty, matching the subclasses.
		if (StringUtils.isNotEmpty(targetKey)) {
			parameter.getOpenStyle().setTargetKey(targetKey);
		}
		iFormView.showForm(parameter);
	}
}
