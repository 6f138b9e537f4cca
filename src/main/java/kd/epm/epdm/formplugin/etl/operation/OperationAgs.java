/*
 * Carries an ETL task operation's inputs: the task ids, the view it runs from, and the task rows
 * loaded from those ids.
 */
package kd.epm.epdm.formplugin.etl.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Arguments of an ETL task operation: the task ids and the view it runs from.
 */
public class OperationAgs {
    /**
     * Defaults to empty, so getObjects loads no rows unless ids are set.
     */
    private List<?> objIds = new ArrayList<>();
    private IFormView formView;
    private DynamicObject[] objects;

    public void setObjIds(List<?> objIds) {
        this.objIds = objIds;
        // Resetting the cache makes the next getObjects load the rows of the new ids.
        this.objects = null;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    /**
     * @return the full epdm_etl_task rows of the ids, loaded once
     */
    public DynamicObject[] getObjects() {
        // Rows are loaded on first use and reused after that, so every step of one operation sees
        // the same task objects.
        if (objects == null) {
            objects = BusinessDataServiceHelper.load(objIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("epdm_etl_task"));
        }
        return objects;
    }
}
