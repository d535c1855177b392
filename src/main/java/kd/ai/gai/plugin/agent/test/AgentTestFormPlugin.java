/*
 * Adds a test action to a form: when the toolbar's test button is clicked, the plugin reads a
 * cloud id, app id, service name, method name and two parameter strings from the form model. It
 * calls that business service through DispatchServiceHelper and writes the returned string into
 * the response field. itemClick is only reached because registerListener subscribes to the
 * toolbar.
 */
package kd.ai.gai.plugin.agent.test;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AgentTestFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(AgentTestFormPlugin.class);
    //按钮标识
    public final static String BTN_TEST = "btntest";
    //参数标识
    public final static String CLOUD_ID = "cloudid";
    public final static String APP_ID = "appid";
    public final static String SERVICE_NAME = "servicename";
    public final static String METHOD_NAME = "methodname";
    public final static String REQUIRED_PARAMS = "requiredparams";
    public final static String BIZ_PARAMS = "bizparams";
    public final static String RESPONSE_RESULT = "responseresult";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on toolbar items reach itemClick only because this subscribes to the "toolbarap"
        // toolbar.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case BTN_TEST:
                String cloudId = (String)getModel().getValue(CLOUD_ID);
                String appId = (String) getModel().getValue(APP_ID);
                String serviceName =(String) getModel().getValue(SERVICE_NAME);
                String methodName =(String) getModel().getValue(METHOD_NAME);
                String requiredParams =(String) getModel().getValue(REQUIRED_PARAMS);
                String bizParams =(String) getModel().getValue(BIZ_PARAMS);
                // The two parameter strings are passed as a two-element argument array, required
                // first and business second. The result is cast to String, so a service returning
                // any other type fails here with ClassCastException.
                String responseResult =(String) DispatchServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{requiredParams,bizParams});
                getModel().setValue(RESPONSE_RESULT, responseResult);
                break;
            default:
                break;
        }

    }


}
