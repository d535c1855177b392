/*
 * Form plugin that, when listeners are registered, adds itself as the item click listener of the
 * "toolbarap" toolbar, so that toolbar's clicks are delivered to its itemClick.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiSettingPlugin extends AbstractFormPlugin{
    private static final Log logger = LogFactory.getLog(GaiSettingPlugin.class);
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void registerListener(EventObject event) {
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }


}
