/*
 * Base type for card navigation actions; its operate does nothing unless a subclass overrides it.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.form.IFormView;

public abstract class NavigationAction {
    public void operate(IFormView iFormView){};
}
