package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the host platform: the base of list plug-ins; a hyperlink click on the list comes to
 * billListHyperLinkClick.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        billListHyperLinkClick(new HyperLinkClickArgs(e));
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
