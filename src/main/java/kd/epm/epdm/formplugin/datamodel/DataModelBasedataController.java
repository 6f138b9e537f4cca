/*
 * Adds lookup filters for data model basedata, for both BasedataEdit fields and common filter
 * columns: a permission QFilter for the referenced entity when the helper returns one, and the
 * preset hide-model filter in every case.
 */
package kd.epm.epdm.formplugin.datamodel;

import kd.bos.base.AbstractBasedataController;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;

public class DataModelBasedataController extends AbstractBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        if(event.getSource() instanceof BasedataEdit || event.getSource() instanceof CommonBaseDataFilterColumn) {
            String refEntityId;
            if (event.getSource() instanceof CommonBaseDataFilterColumn) {
                //过滤字段，根据哪个基础资料的字段去进行拉单
                refEntityId = ((CommonBaseDataFilterColumn) event.getSource()).getFilterField().getRefEntityId();
            } else {
                // For a BasedataEdit, the referenced entity is the bill form id of the list being
                // shown.
                refEntityId = event.getListShowParameter().getBillFormId();
            }
            // No catalog ids are passed here, so the permission filter covers only the entity, not
            // a catalog subtree.
            QFilter filter= DataModelPermHelper.getDataModelListPermQFilter(null,refEntityId);
            if (filter!=null){
                event.addQFilter(filter);
            }
            event.addQFilter(CataLogPresetEnum.hideModelFilter());
        }
    }
}
