/*
 * Opens a list of a bill's records and reuses a list page that is already open instead of opening
 * a second one; the page is then activated and sent a form action. The list parameter is built
 * once and cached, so its page id stays the same across operate calls, and a filter from setFilter
 * only takes effect if set before the first build.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ShowListAction extends ShowFormAction {

	 /**
	  * Cached parameter, null until getListShowParameter first runs.
	  */
	 ListShowParameter listShowParameter;
	 private String billFormId;
	private QFilter filter;

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public ShowListAction(String billFormId, ShowType showType) {
		// The list form defaults to bos_list, while billFormId names the bill whose records are
		// listed.
		super("bos_list",showType);
		this.billFormId = billFormId;
	}

	public ShowListAction(String billFormId,String formId, ShowType showType) {
		super(formId,showType);
		this.billFormId = billFormId;
	}

	public ShowListAction(String billFormId,String formId, ShowType showType, String targetKey) {
		super(formId,showType, targetKey);
		this.billFormId = billFormId;
	}

    @Override
    public void operate(IFormView iFormView) {
        ListShowParameter listShowParameter = getListShowParameter();
        // The cached parameter's page id decides whether the list is already open, so repeated
        // operate calls do not open duplicates.
        if(!iFormView.existView(listShowParameter.getPageId())){
            iFormView.showForm(listShowParameter);
        }
          IFormView viewOpened = iFormView.getView(listShowParameter.getPageId());
          // getView can return null, so activation and the form action are guarded.
          if(viewOpened!=null){
              viewOpened.activate();
              iFormView.sendFormAction(viewOpened);//在新打开的页面刷新
          }
      }


    public ListShowParameter getListShowParameter(){

		// Returns the cached instance unchanged, so filters or target keys changed after the first
		// call are not applied.
		if(listShowParameter!=null)
			return listShowParameter;
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId(this.formId);
		listShowParameter.setBillFormId(this.billFormId);
		listShowParameter.getOpenStyle().setShowType(showType);
		if (StringUtils.isNotEmpty(targetKey)) {
			listShowParameter.getOpenStyle().setTargetKey(targetKey);
		}
		if(this.filter!=null){
			listShowParameter.getListFilterParameter().getQFilters().add(this.filter);
		}
		this.listShowParameter = listShowParameter;
		return listShowParameter;
	}
}
