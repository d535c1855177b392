package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;

/**
 * Stand-in for the host platform: a container (a flex panel) of other controls; the user can click it.
 */
public class Container extends Control implements ISuportClick {
}
