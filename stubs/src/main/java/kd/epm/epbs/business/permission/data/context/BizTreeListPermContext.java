// Stand-in for the maker's shared library: what a data-permission query is about (entity, level, custom param, tree).
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class BizTreeListPermContext {

    private final String bizEntity;
    private final DataPermTypeEnum permType;
    private Object customParam;
    private DynamicTreeContext treeContext;

    public BizTreeListPermContext(String bizEntity, DataPermTypeEnum permType) {
        this.bizEntity = bizEntity;
        this.permType = permType;
    }

    public String getBizEntity() {
        return bizEntity;
    }

    public DataPermTypeEnum getPermType() {
        return permType;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    /** The product's handler of the query: the answer comes from the permission rows alone. */
    public void setHandler(Object handler) {
    }

    /** The tree the permission applies to (for tree building). */
    public DynamicTreeContext getTreeContext() {
        return treeContext;
    }

    public void setTreeContext(DynamicTreeContext treeContext) {
        this.treeContext = treeContext;
    }
}
