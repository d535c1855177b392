package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in for the host platform: an operation that does nothing itself; the form's plug-ins act on it.
 */
public class Donothing extends FormOperate {
}
