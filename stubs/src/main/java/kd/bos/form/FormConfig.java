// Host stand-in: the configuration of a registered form.
package kd.bos.form;

public class FormConfig {
    private final String formId;
    private final String entityTypeId;

    public FormConfig(String formId, String entityTypeId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
