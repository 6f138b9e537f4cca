/*
 * Mutable holder a page passes to its assignment tree: the filter builders for the catalog and
 * template queries, and the records to pre-check.
 */
package kd.epm.epdm.formplugin.check.model;

import java.util.Collection;

import kd.epm.epbs.common.util.QFBuilder;

/**
 * What an assignment tree shows: the catalogs, the templates under them and the templates checked
 * at first.
 */
public class CheckAssignTreeListContext {
    /**
     * Null means nothing is pre-checked; elements are matched to template node ids by their string
     * form.
     */
    private Collection<?> selectRecords;
    /**
     * Filters for the catalog query; both builders start as new objects, so they are null only if
     * a setter passes null.
     */
    private QFBuilder calcQFBuilder = new QFBuilder();
    /**
     * Filters for the template query.
     */
    private QFBuilder tmplQFBuilder = new QFBuilder();

    public Collection<?> getSelectRecords() {
        return selectRecords;
    }

    public void setSelectRecords(Collection<?> selectRecords) {
        this.selectRecords = selectRecords;
    }

    public QFBuilder getCalcQFBuilder() {
        return calcQFBuilder;
    }

    public void setCalcQFBuilder(QFBuilder calcQFBuilder) {
        this.calcQFBuilder = calcQFBuilder;
    }

    public QFBuilder getTmplQFBuilder() {
        return tmplQFBuilder;
    }

    public void setTmplQFBuilder(QFBuilder tmplQFBuilder) {
        this.tmplQFBuilder = tmplQFBuilder;
    }
}
