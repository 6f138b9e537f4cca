// Stand-in for the maker's shared library: a tree-list F7 whose tree is named by the caller (custom param "contextparams").
package kd.epm.epbs.formplugin.treelist;

import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class CommonTreeListF7Plugin extends AbstractTreeListF7Plugin {

    public static final String CONTEXT_PARAM = "contextparams";

    /** The caller's serialized context, else the catalog tree (iscx_catalog) of the listed bill. */
    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        String ser = getView().getFormShowParameter().getCustomParam(CONTEXT_PARAM);
        if (ser != null && !ser.isEmpty()) {
            return ObjectSerialUtil.deSerializedBytes(ser);
        }
        String bill = getView().getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getView().getFormShowParameter()).getBillFormId() : null;
        return new TreeListF7Context("iscx_catalog", bill);
    }
}
