// Host stand-in: a tab container.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class Tab extends Control {
    private String currentTab;

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Out.line("value", key + " " + tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
