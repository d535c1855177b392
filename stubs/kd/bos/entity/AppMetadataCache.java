package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the apps and their menus, read from the stored bos_app entities (a menu a row
 * of their "menus" entry).
 */
public class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app with that number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = app(appNumber);
        return app == null ? null : new AppInfo(app.getPkValue().toString(), appNumber);
    }

    /** The app's menus, in order; empty for an app that is not stored. */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appNumber) {
        List<AppMenuInfo> menus = new ArrayList<>();
        DynamicObject app = app(appNumber);
        if (app != null) {
            for (DynamicObject menu : app.getDynamicObjectCollection("menus")) {
                menus.add(new AppMenuInfo(menu.getPkValue().toString(), menu.getString("formid")));
            }
        }
        return menus;
    }

    private static DynamicObject app(String appNumber) {
        List<DynamicObject> apps = Store.find("bos_app", new QFilter[]{new QFilter("number", "=", appNumber)});
        return apps.isEmpty() ? null : apps.get(0);
    }
}
