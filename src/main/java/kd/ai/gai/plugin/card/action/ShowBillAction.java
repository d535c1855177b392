/*
 * Opens a bill form, either blank in add-new mode or for an existing record given by its primary
 * key. For an existing record it also sets a page id built from the current page id, the form id
 * and the key. The open style and target key follow the same rules as the parent form action.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ShowBillAction extends ShowFormAction{

	private Object pkId;
	private OperationStatus operationStatus;

	public ShowBillAction(String formId, ShowType showType) {
		super(formId, showType);
		// Without a key the bill always opens as a new record.
		operationStatus = OperationStatus.ADDNEW;
	}

	public ShowBillAction(String formId, ShowType showType, Object pkId, OperationStatus status) {
		super(formId, showType);
		this.pkId = pkId;

		// 打开已有单据时，ADDNEW状态改为"VIEW"模式。
		if (status == OperationStatus.ADDNEW) {
			status = OperationStatus.VIEW;
		}
		this.operationStatus =status;
	}

	@Override
	public void operate(IFormView iFormView) {
        showForm(iFormView);
    }

	private void showForm(IFormView iFormView) {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId(formId);
		billShowParameter.getOpenStyle().setShowType(showType);
		billShowParameter.setStatus(this.operationStatus);
		if (StringUtils.isNotEmpty(targetKey)) {
			billShowParameter.getOpenStyle().setTargetKey(targetKey);
		}
		// Only an existing record gets a key and the derived page id.
		if (pkId != null) {
			billShowParameter.setPkId(pkId);
			billShowParameter.setPageId(getBillPageId(iFormView));
		}
		iFormView.showForm(billShowParameter);
	}

	private String getBillPageId(IFormView currentView) {
		// Slashes are removed from the key text; e.g. current page "P1", form "bill" and key "a/b"
		// give "P1_bill_ab".
		String pkValue = this.pkId.toString().replace("/", "");
		return currentView.getPageId() + "_" + this.formId + "_" + pkValue;
	}

}
