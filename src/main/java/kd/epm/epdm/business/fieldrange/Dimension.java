/*
 * Adds a required flag to an item, so a dimension can be marked as one that must be given a range.
 */
package kd.epm.epdm.business.fieldrange;

/**
 * A dimension item; required marks a dimension that needs a range.
 */
public class Dimension extends Item {
    private boolean required;

    public Dimension() {
    }

    /**
     * Number and name go to Item; required is only set here or through the setter.
     */
    public Dimension(String number, String name, boolean required) {
        super(number, name);
        this.required = required;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
