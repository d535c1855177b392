package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in for the host platform: an operation that sets a status field (enable, disable); its type is the
 * operation's key.
 */
public class StatusConvert extends FormOperate {
    public String getType() {
        return getOperateKey();
    }
}
