// Stand-in for the maker's shared library: what a dynamic tree is built from (entity, fields, filters, order, focus).
package kd.epm.epbs.common.tree;

import java.io.Serializable;
import kd.bos.orm.query.QFilter;

public class DynamicTreeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entity;
    private String selectFields = "id,number,name,parent";
    private String orderby;
    private QFilter[] qFilters;
    private String focusTreeId;

    public DynamicTreeContext(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }
}
