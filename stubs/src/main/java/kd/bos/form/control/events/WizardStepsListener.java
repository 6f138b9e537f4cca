// Host stand-in: the wizard listener.
package kd.bos.form.control.events;

public interface WizardStepsListener {
    void update(StepEvent e);
}
