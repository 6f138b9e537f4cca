// Stand-in for the maker's shared library: a query of a data model's rows (selects, filters, page).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class BizDataModelRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SelectField> selects = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<SelectField> selects) {
        this.selects = selects;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /** A selected column and its alias. */
    public static class SelectField implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String field;
        private final String alias;

        public SelectField(String field, String alias) {
            this.field = field;
            this.alias = alias;
        }

        public String getField() {
            return field;
        }

        public String getAlias() {
            return alias;
        }
    }

    /** A page: its length and number (from 1). */
    public static class Pager implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int pageLength;
        private final int curPage;

        public Pager(int pageLength, int curPage) {
            this.pageLength = pageLength;
            this.curPage = curPage;
        }

        public int getPageLength() {
            return pageLength;
        }

        public int getCurPage() {
            return curPage;
        }
    }
}
