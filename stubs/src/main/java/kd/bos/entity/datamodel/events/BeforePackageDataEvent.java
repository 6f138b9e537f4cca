// Host stand-in: the event before a page of list rows is formatted.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent {
    private final Object source;
    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        this.source = source;
        this.pageData = pageData;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
