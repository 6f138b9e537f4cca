// Host stand-in: the controller that adds filters to basedata lookups.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController {
    /**
     * The body is empty in this stub, so no filter is added; the host controller adds its core
     * filters here.
     */
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
