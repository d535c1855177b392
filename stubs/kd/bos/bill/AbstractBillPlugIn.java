package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the host platform: the base of bill plug-ins.
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
