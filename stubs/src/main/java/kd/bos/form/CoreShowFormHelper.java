// Host stand-in: the helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class CoreShowFormHelper {
    private CoreShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setMultiSelect(multiSelect);
        return p;
    }
}
