/*
 * Sets up the assistant control on the portal page when its data is first created. A root page
 * context is built for the portal, and its cross-page data and chat session id feed the initial
 * assistant config, which is marked as the homepage environment. Users without side-bar permission
 * get the icon and side switch turned off and the "gpt_gai" control hidden. The config is then
 * pushed into that control, and the side-switch flag is cached in the page cache under
 * "control_visible_status".
 */
package kd.ai.gai.plugin.portal;

import java.util.EventObject;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiPortalPlugin extends AbstractGaiAssistantPlugin  {

  /**
   * Log entries from this plugin are recorded under the base assistant plugin's logger name.
   */
  private static final Log log = LogFactory.getLog(AbstractGaiAssistantPlugin.class);

  @Override
  public void afterCreateNewData(EventObject e)
  {
    IFormView formView = this.getView();
    Long userId = RequestContext.get().getCurrUserId();
    // pageId和页面基本参数
    RootPageIdContext rootPageIdContext = GaiUtils.newContextInPortal(formView);
    Map<String, String> crossPageData = rootPageIdContext.getData();
    GaiInitConfig gaiInitConfig = GaiUtils.getInitGaiConfig(crossPageData, formView,rootPageIdContext.getChatSessionId());
    gaiInitConfig.setSlideEnv(SLIDEENV.HOMEPAGE);
    boolean permissionShow = GaiUtils.canOpenSide(userId);
    // Permission only turns features off, and after this block the cached switch status becomes
    // "false".
    if (!permissionShow){
      gaiInitConfig.setShowIcon(false);
      gaiInitConfig.setSwitchSide(false);
      formView.setVisible(false,"gpt_gai");
      log.info("没有gpt权限");
    }
    CustomControl ctrl = getControl("gpt_gai");
    // When the form has no "gpt_gai" control, the config is not sent, but the status below is
    // still cached.
    if (ctrl != null) {
      ctrl.setData(ResultVoHelper.buildInitial(gaiInitConfig));
    }
    formView.getPageCache().put("control_visible_status",String.valueOf(gaiInitConfig.getSwitchSide()));
  }


}
