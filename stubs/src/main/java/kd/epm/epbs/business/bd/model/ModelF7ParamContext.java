// Stand-in for the maker's shared library: the filter of a model F7 (models of the apps a source app may use).
package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;

public class ModelF7ParamContext extends F7ParamContext {

    private static final long serialVersionUID = 1L;

    private String srcAppNum;
    private List<String> queryAppTypes = new ArrayList<>();

    public void setSrcAppNum(String srcAppNum) {
        this.srcAppNum = srcAppNum;
    }

    /** The app the models are picked for. */
    public String getSrcAppType() {
        return srcAppNum;
    }

    public void setQueryAppTypes(List<String> queryAppTypes) {
        this.queryAppTypes = new ArrayList<>(queryAppTypes);
    }

    /** Models (epm_model) whose report type is one of the query apps. */
    public QFilter genQFilter() {
        return new QFilter("reporttype", "in", queryAppTypes);
    }
}
