package kd.bos.form;

/**
 * Stand-in for the host platform: names the call back id under which the form's plug-ins get the answer to a
 * confirm box.
 */
public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
