package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in for the host platform: the save operation.
 */
public class Save extends FormOperate {
}
