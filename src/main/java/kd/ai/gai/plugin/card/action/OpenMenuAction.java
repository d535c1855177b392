/*
 * Opens an application menu entry in the given view. The entry comes either from an explicit menu
 * id or from a search of the app's menus for one whose form id matches formId. customParams pass
 * straight through to the menu open call, and when no menu id can be found nothing is opened.
 */
package kd.ai.gai.plugin.card.action;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.portal.util.OpenPageUtils;

public class OpenMenuAction extends NavigationAction {

	private String appId;
	private String formId;
	/**
	 * Zero means no explicit menu id was given, so getMenuId falls back to searching the app's
	 * menus by formId.
	 */
	private Long menuId = 0L;

	private Map<String, Object> customParams;

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	public OpenMenuAction(String appId, String formId) {
		this.appId = appId;
		this.formId = formId;
	}

	public OpenMenuAction(String appId, Long menuId) {
		this.appId = appId;
		this.menuId = menuId;
	}

	@Override
	public void operate(IFormView iFormView) {
		String menuId = getMenuId();
		// An empty id means no menu matched or the app has no menus, so the view is left
		// unchanged.
		if (StringUtils.isEmpty(menuId)) {
			return;
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		OpenPageUtils.openMenu(iFormView, menuId, appInfo.getId(), customParams);
	}

	private String getMenuId(){
		// A positive explicit id wins with no metadata lookup; e.g. 1001L is returned as "1001".
		if (menuId > 0L) {
			return menuId.toString();
		}
		List<AppMenuInfo> menulist = AppMetadataCache.getAppMenusInfoByAppId(appId);
		if (menulist != null && menulist.size() > 0) {
			// The first menu whose form id equals formId is used; menus with a null form id are
			// skipped.
			for (AppMenuInfo menu : menulist) {
				String menuFormId = menu.getFormId();
				if (menuFormId != null && menuFormId.equals(formId)) {
					return menu.getId();
				}
			}
		}else {
			return "";
		}
		return "";
	}
}
