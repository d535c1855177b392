package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in for the host platform: the delete operation.
 */
public class Delete extends FormOperate {
}
