// Stand-in for the maker's shared library: a tree-and-list F7 (tree of a base entity, list of a bill).
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Collection;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class TreeListF7Context extends DynamicTreeContext {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;
    private final String billFormId;
    private Collection<Object> selectRecords = new ArrayList<>();

    public TreeListF7Context(String baseEntityId, String billFormId) {
        super(baseEntityId);
        this.baseEntityId = baseEntityId;
        this.billFormId = billFormId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The ids already picked when the F7 opens. */
    public Collection<Object> getSelectRecords() {
        return selectRecords;
    }

    public void setSelectRecords(Collection<Object> selectRecords) {
        this.selectRecords = selectRecords == null ? new ArrayList<>() : new ArrayList<>(selectRecords);
    }
}
