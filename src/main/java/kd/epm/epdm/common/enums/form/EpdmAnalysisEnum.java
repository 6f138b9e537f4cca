/*
 * Names the fields of the analysis-scheme entity and gives one shared loader that reads a scheme
 * by id.
 */
package kd.epm.epdm.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Keys of the query analysis scheme entity (epdm_analysis). */
public enum EpdmAnalysisEnum {
    id, number, name, link, model_id, status, limit;

    private static final String FORM_ID = "epdm_analysis";
    /**
     * A single stateless Loader that every caller shares through get().
     */
    private static final Loader LOADER = new Loader();

    public static String getFormId() {
        return FORM_ID;
    }

    public static Loader get() {
        return LOADER;
    }

    public String s() {
        return name();
    }

    /**
     * Reads the field named by this constant, e.g. status.getString(dy) reads dy's status.
     */
    public String getString(DynamicObject dy) {
        return dy.getString(name());
    }

    /** Loads schemes. */
    public static class Loader {
        public DynamicObject loadSingle(Object id, boolean full) {
            // Loads the row whose id equals the argument, using a single equality filter.
            return BusinessDataServiceHelper.loadSingle(FORM_ID, new QFilter("id", "=", id).toArray());
        }
    }
}
