package kd.bos.form.operate;

/**
 * Stand-in for the host platform: an operation run on a form, named by its key in the form's metadata.
 */
public class FormOperate {
    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
