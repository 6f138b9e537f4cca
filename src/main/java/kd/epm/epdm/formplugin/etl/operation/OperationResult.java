/*
 * Collects an operation's outcome: whether it succeeded, its message, the rows to save, and the
 * view to report to.
 */
package kd.epm.epdm.formplugin.etl.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Result of an ETL task operation.
 */
public class OperationResult {
    /**
     * Starts true and is only turned false by callers, so one failure marks the whole operation
     * failed.
     */
    private boolean success = true;
    private String message;
    /**
     * Final and returned as is, so callers add rows to this list directly.
     */
    private final List<DynamicObject> updatedObjs = new ArrayList<>();
    private IFormView formView;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DynamicObject> getUpdatedObjs() {
        return updatedObjs;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }
}
