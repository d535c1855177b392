/*
 * Tracks tab switches on the "tabap" tab container and tells the gai service only when the
 * selection enters or leaves the workbench app. registerListener must run first so that
 * tabSelected receives events. Each tab key is used as a page id, resolved to that page's business
 * app number, and compared with the last app id kept in the page cache. On a qualifying switch the
 * cache is updated and tabChangeTo sends the new app id, with the root page id, to the service's
 * sideBarInit method.
 */
package kd.ai.gai.plugin.portal;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * GAI工作台需要监听的表单
 */
public class PortalListenerPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final Log log = LogFactory.getLog(PortalListenerPlugin.class);
    private static final String CACHED_APP_ID_KEY = "gai_current_tab_appId";
    private static final String WORKBENCH_APP_ID = "qing_workbench";




    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听选项卡
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }



    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // 每次进入 tab 先判断一下缓存的 appid 是否相同，避免频繁的修改缓存和调用微服务
        String lastAppId = getView().getPageCache().get(CACHED_APP_ID_KEY);
        String newAppId = this.getAppIdByPageId(tabKey);
        log.info("切换 tab: {},appId {}", tabKey, newAppId);
        // Covers a switch from the workbench to a tab with no resolvable app: last
        // "qing_workbench", new null gives true, and null is then cached.
        boolean leavingWorkbenchForNoApp = (newAppId == null) && WORKBENCH_APP_ID.equals(lastAppId);
        // Example: last "a", new "qing_workbench" gives true, and last "qing_workbench", new "b"
        // also gives true. Last "a", new "b" gives false, and so does reselecting the same app. A
        // switch from another app to a tab with no app is never reported.
        boolean enteringOrLeavingWorkbench = (newAppId != null) && !newAppId.equals(lastAppId) &&
                (
                        WORKBENCH_APP_ID.equals(newAppId)
                                ||
                                WORKBENCH_APP_ID.equals(lastAppId)
                );

        if (leavingWorkbenchForNoApp || enteringOrLeavingWorkbench) {
            log.info("切入或者切出workBench tab: {}", tabKey);
            // The cache is written before the service call, so a failed call is not retried on the
            // next tab switch.
            getView().getPageCache().put(CACHED_APP_ID_KEY, newAppId);
            tabChangeTo(newAppId);
        }
    }


    private String getAppIdByPageId(String pageId) {
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }
        // A null result, meaning no view for this page id, makes the tab count as having no app.
        IFormView view = getView().getViewNoPlugin(pageId);
        if (view == null)
            return null;
      return view.getModel().getDataEntityType().getBizAppNumber();
    }


    /**
     * 切换了 tab
     * @param appId 新 tab 对应的 appId，没有就是null
     */
    public void tabChangeTo(String appId) {
        // The root page id comes from the main view, or from the parent view when there is no main
        // view.
        IFormView iFormView = getView().getMainView();
        if (null == iFormView) {
            iFormView = getView().getParentView();
        }
        String rootPageId = iFormView.getPageId();
        Map<String, Object> configMap = new HashMap<>();
        configMap.put("tabChangeTo", appId);
        try {
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService"
                    , "sideBarInit"
                    , new Object[] {rootPageId, JSON.toJSONString(configMap)});
        } catch (Exception ex) {
            log.error("调用gai的微服务报错，可能还没有初始化完成");
        }
    }

}
