package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Stand-in for the host platform: a validation error an operation plug-in raises on one entity.
 */
public class ValidationErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
            String validatorKey, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
