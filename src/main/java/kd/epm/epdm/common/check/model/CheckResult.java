/*
 * Collects the error and tip messages of a check run under the instance lock and reports them as
 * one text.
 */
package kd.epm.epdm.common.check.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a check run: errors and tips, safe to fill from several threads.
 */
public class CheckResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<String> errors = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();

    public static CheckResult of() {
        return new CheckResult();
    }

    public synchronized boolean isSuccess() {
        // Any tip also makes the result unsuccessful.
        return errors.isEmpty() && tips.isEmpty();
    }

    public synchronized void addError(String error) {
        // Null and empty messages are ignored.
        if (error != null && !error.isEmpty()) {
            errors.add(error);
        }
    }

    public synchronized void addTip(String tip) {
        if (tip != null && !tip.isEmpty()) {
            tips.add(tip);
        }
    }

    public synchronized void append(CheckResult other) {
        // Appending null or the result itself changes nothing.
        if (other == null || other == this) {
            return;
        }
        // Holds this lock and then other's lock while copying.
        synchronized (other) {
            errors.addAll(other.errors);
            tips.addAll(other.tips);
        }
    }

    public synchronized String getMessageText() {
        List<String> all = new ArrayList<>(errors);
        all.addAll(tips);
        // Errors come before tips, one per line, and an empty result gives an empty string.
        return String.join("\n", all);
    }
}
