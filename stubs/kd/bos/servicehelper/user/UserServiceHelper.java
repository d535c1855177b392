package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform: users: the current one (the setting user.id and user.name), and each user's
 * theme, which is the platform's default blue for everyone here.
 */
public class UserServiceHelper {
    private static final String THEME_COLOR = "#276FF5";

    /** The current user as stored in bos_user, or, when none is stored, one holding its id and name. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = Store.load("bos_user", userId);
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", userId);
            user.set("name", Host.setting("user.name"));
        }
        return user;
    }

    /** The user's theme: its number, version and colour ("color", #RRGGBB). */
    public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
        Map<String, Object> theme = new HashMap<>();
        theme.put("themeNum", "default");
        theme.put("version", "1");
        theme.put("color", THEME_COLOR);
        return theme;
    }
}
