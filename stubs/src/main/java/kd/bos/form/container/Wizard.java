// Host stand-in: a wizard.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.host.Out;

public class Wizard extends Control {
    private final List<WizardStepsListener> stepsListeners = new ArrayList<>();
    private List<StepsOption> stepsOptions = new ArrayList<>();
    private int currentStep;

    public void addWizardStepsListener(WizardStepsListener listener) {
        stepsListeners.add(listener);
    }

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setWizardStepsOptions(List<StepsOption> options) {
        this.stepsOptions = options;
        StringBuilder sb = new StringBuilder();
        for (StepsOption o : options) {
            sb.append(sb.length() == 0 ? "" : ",").append(o.getTitle() == null ? "" : o.getTitle().getLocaleValue())
                .append(':').append(o.getStatus());
        }
        Out.line("value", key + " " + sb);
    }

    public void setWizardCurrentStep(Map<String, Object> step) {
        Object s = step.get("currentStep");
        if (s instanceof Number) {
            currentStep = ((Number) s).intValue();
        }
        Out.line("value", key + " " + step);
    }

    public int getCurrentStep() {
        return currentStep;
    }

    /** A step change from the front end. */
    public void stepChange(int from, int to) {
        currentStep = to;
        for (WizardStepsListener l : new ArrayList<>(stepsListeners)) {
            l.update(new StepEvent(this, from, to));
        }
    }
}
