/*
 * For each menu of the app whose pk text equals menuId, opens its form in a new main tab, with
 * that menu's name as the caption and the custom parameters.
 */
package kd.bos.portal.util;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Stand-in for the host platform: opens a menu of an app in a new main tab, with the custom parameters given.
 */
public class OpenPageUtils {
    private OpenPageUtils() {
    }

    public static void openMenu(IFormView view, String menuId, String appId, Map<String, Object> customParams) {
        DynamicObject app = Store.load("bos_app", Long.valueOf(appId));
        for (DynamicObject menu : app.getDynamicObjectCollection("menus")) {
            if (menu.getPkValue().toString().equals(menuId)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(menu.getString("formid"));
                parameter.setCaption(menu.getString("name"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (customParams != null) {
                    customParams.forEach(parameter::setCustomParam);
                }
                view.showForm(parameter);
            }
        }
    }
}
