/*
 * Form plugin for editing a calculated (derived) field. When new data is created it fills the
 * field and function trees and copies the field code, script, return type, name and model id from
 * the caller's custom parameters into the model. It also retitles the form when the parent is
 * emr_configrule_edit. Enter in either search box rebuilds the matching tree filtered by the
 * trimmed text. After an operation the code and name must be non-empty before the inherited
 * afterDoOperationCalc runs with the same five keys, and any exception it throws is shown as an
 * error notification.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.epdm.business.analytics.QueryDesignerFuncHelper;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;
import kd.epm.epdm.formplugin.analytics.QueryDesignerFuncPlugin;

import org.elasticsearch.common.Strings;

public class IntegratedModeCalcFieldPlugin extends QueryDesignerFuncPlugin {

    /**
     * Used both as the custom-parameter name and as the model property key for the field's display
     * name.
     */
    public static String fieldname = "fieldname";

    /**
     * Every constant of EpdmQueryFuncsEnum is offered in the function tree, both initially and
     * after a search.
     */
    public static final List<EpdmQueryFuncsEnum> SUPPORT_FUNCTIONS = Arrays.asList(EpdmQueryFuncsEnum.values());

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null filter text builds the full trees.
        QueryDesignerFuncHelper.initFieldsTree(this.getView(), null);

        QueryDesignerFuncHelper.initFuncTree(this.getView(), null, SUPPORT_FUNCTIONS);

        // Each custom parameter is copied to the model property of the same key, so the caller
        // must pass them under these names.
        if (null != this.getView().getFormShowParameter()) {
            Object field = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.field.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.field.s(), field);

            Object script = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.script.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.script.s(), script);

            Object returntype = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.returntype.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.returntype.s(), returntype);

            Object fieldName = this.getView().getFormShowParameter().getCustomParam(fieldname);
            this.getModel().setValue(fieldname, fieldName);

            Object modelid = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.modelid.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.modelid.s(), modelid);

            if(script instanceof  String){

            }
        }
		
		String parentFormId = getView().getFormShowParameter().getParentFormId();
        // The "derived field" title is applied only when opened from this parent form; other
        // callers keep the default title.
        if("emr_configrule_edit".equals(parentFormId)){

            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("派生字段", "IntegratedModeCalcFieldPlugin_1",
                    "epm-epml-formplugin", new Object[0])));
        }

    }


    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        Search searchApField = getView().getControl("searchapfield");
        // The typed text is trimmed before filtering; the field and function trees are searched
        // independently.
        searchApField.addEnterListener(evt -> {
            QueryDesignerFuncHelper.initFieldsTree(this.getView(), evt.getText().trim());
        });
        Search searchApFunc = getView().getControl("searchapfunc");
        searchApFunc.addEnterListener(evt -> {
            QueryDesignerFuncHelper.initFuncTree(this.getView(), evt.getText().trim(), SUPPORT_FUNCTIONS);
        });
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        List<String> controls = Arrays.asList(EpdmAnalysisFuncEnum.field.s(),EpdmAnalysisFuncEnum.script.s(),EpdmAnalysisFuncEnum.returntype.s(),fieldname,EpdmAnalysisFuncEnum.modelid.s());

        //校验编码与名称不能为空
        String number = (String) this.getView().getModel().getValue(EpdmAnalysisFuncEnum.field.s());
        if(Strings.isNullOrEmpty(number)){
            this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。","IntegratedModeCalcFieldPlugin_2",
                    "epm-epml-formplugin", new Object[0] ));
            return;
        }

        String name = (String) this.getView().getModel().getValue(fieldname);
        if(Strings.isNullOrEmpty(name)){
            this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。","IntegratedModeCalcFieldPlugin_3",
                    "epm-epml-formplugin", new Object[0] ));
            return;
        }

        try {
            // Failures inside the inherited calculation are shown to the user by their message
            // instead of propagating.
            afterDoOperationCalc(this.getView(), args, controls);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }


    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        Object nodeId = evt.getNodeId();
        if (nodeId instanceof String) {
            String id = (String) nodeId;
            if (id.endsWith("_func")) {
                return;
            }
            int index = id.indexOf("#");
            // index <= 1 covers both a missing "#" (-1) and a "#" at position 0 or 1.
            if (index <= 1) {
                return;
            }
        }
    }
}
