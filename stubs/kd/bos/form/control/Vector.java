package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

/**
 * Stand-in for the host platform: a vector icon; the user can click it.
 */
public class Vector extends Control implements ISuportClick {
}
