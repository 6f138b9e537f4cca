/*
 * Drives the basic information dialog for creating, copying or editing an integrated model,
 * covering number, name and template catalog. The catalog picker is limited to catalogs under the
 * EPM root that are not hidden by the preset filter. On new data, any "catalog" parameter is
 * applied first. Then the "add" flag prefills a copy of the model named by "datamodel", and the
 * "edit" flag loads that model's stored fields. Clicks go through the base handler and then to
 * dispatchClick, with this form identified as ModelAdd.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.datamodel.oplistener.FormSign;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * 集成模式-列表基础信息页
 */
public class IntegratedModelListCreatePlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, IntegratedModeDispatcher {

    /**
     * Field keys for the three basic fields, plus the confirm button key.
     */
    final static String NUMBER = "number";
    final static String NAME = "name";
    final static String CATALOG = "templatecatalog";
    final static String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(BTN_OK);
        BasedataEdit edit = getControl(CATALOG);
        // The F7 listener is attached only when the catalog control exists on this form.
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String key = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if (CATALOG.equals(key)) {
            List<QFilter> filters = new ArrayList<>(0);
            // A LIKE with a trailing "%" keeps only catalogs whose long_number begins with the EPM
            // root long number, so the catalog subtree is matched by prefix.
            filters.add(new QFilter("long_number", QCP.like, EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%"));
            // This filter and the root-prefix filter are set together as the picker's custom
            // filters.
            filters.add(CataLogPresetEnum.hideCatalogFilter());
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if (params != null && params.containsKey("catalog")) {
            // The opener's catalog is applied first, so copy mode can overwrite it with the source
            // model's catalog.
            getModel().setValue(CATALOG, params.get("catalog"));
        }
        // The order decides which values win: if both the add and edit flags were true, editInit
        // would run last and its values would remain.
        addInit();
        editInit();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Base click handling runs first, and then the key goes to dispatchClick with this plugin
        // as the dispatcher.
        dispatchClick(this, key);
    }

    private boolean isCopy(){
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Copy mode requires "add" to equal Boolean true, so a String "true" does not count
        // because equals compares against the boxed Boolean.
        return params .containsKey("add") && params.get("add").equals(true);
    }

    private boolean isEdit(){
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Same rule as isCopy, but for the "edit" flag.
        return params .containsKey("edit") && params.get("edit").equals(true);
    }

    /**
     * Does nothing unless copy mode is on and a "datamodel" id is present.
     */
    private void addInit(){
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if(!isCopy()) return;
        if(!params.containsKey("datamodel")) return;
        // The id goes through its string form first, so the stored parameter type does not matter
        // before IDUtils.toLong.
        Long id = IDUtils.toLong(params.get("datamodel").toString());

        ThreeTuple<String, String, Long> basicInfo = IntegratedModeHelper.get().getBasicInfo(id);
        String COPY = ResManager.loadKDString("复制", "IntegratedModelListCreatePlugin_1", "epm-epml-formplugin");
        // The three tuple items fill number, name and catalog in that order; for example, number
        // "M01" becomes "M01_copy" and the name gets "_" plus the localized copy label.
        getModel().setValue(NUMBER, basicInfo.item1 + "_copy");
        getModel().setValue(NAME, basicInfo.item2 + "_" + COPY);
        getModel().setValue(CATALOG, basicInfo.item3);
    }

    private void editInit(){
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if(!isEdit()) return;
        if(!params.containsKey("datamodel")) return;
        Long id = IDUtils.toLong(params.get("datamodel").toString());

        // Every key of the returned map is used directly as a field key on this model.
        Map<String, Object> basicInfo = IntegratedModeHelper.get().getBasicInfoMap(id);
        basicInfo.forEach((k,v)->{
            getModel().setValue(k, v);
        });
    }

    @Override
    public FormSign getFormSign() {
        // The same sign is reported whether the dialog creates, copies or edits a model.
        return FormSign.ModelAdd;
    }
}
