// Host stand-in: a validation error of an operation (names the entity key it concerns).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private String entityKey;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String entityKey, String title, String message, Object pkValue) {
        super(title, message, pkValue);
        this.entityKey = entityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
