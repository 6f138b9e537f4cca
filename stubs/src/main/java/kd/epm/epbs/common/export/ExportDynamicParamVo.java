// Stand-in for the maker's shared library: what an export of rows writes.
package kd.epm.epbs.common.export;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class ExportDynamicParamVo {

    private final IFormView view;
    private final String fileName;
    private final DynamicObject[] data;
    private final DynamicObject[] refs;
    private final Object option;
    private final Set<String> ignorePks;

    public ExportDynamicParamVo(IFormView view, String fileName, DynamicObject[] data, DynamicObject[] refs,
            Object option, Set<String> ignorePks) {
        this.view = view;
        this.fileName = fileName;
        this.data = data;
        this.refs = refs;
        this.option = option;
        this.ignorePks = ignorePks;
    }

    public IFormView getView() {
        return view;
    }

    public String getFileName() {
        return fileName;
    }

    public DynamicObject[] getData() {
        return data;
    }

    public DynamicObject[] getRefs() {
        return refs;
    }

    public Object getOption() {
        return option;
    }

    public Set<String> getIgnorePks() {
        return ignorePks;
    }
}
