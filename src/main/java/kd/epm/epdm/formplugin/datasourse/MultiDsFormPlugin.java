/*
 * Backs the form for a multidimensional data-source record, keeping its connection, application,
 * model, business-model, cube and dimension-entry fields consistent. Load, every field change and
 * the model lookups all read the same form values: the connection and application decide which
 * model fields are shown, and changing an upstream field clears everything below it. Both field
 * visibility and cube lookup branch on whether the connection is the same account. In that case
 * the model and business model are picked as base data; otherwise they are typed as numbers and
 * read through an open API. Saving needs a resolved cube code, and the sync_dim operation refills
 * the dimension entry rows from the selected application.
 */
package kd.epm.epdm.formplugin.datasourse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.AppOpenApiError;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.datasourse.MultiDsHelper;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * @Description 多维维度同步
 */
public class MultiDsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Runs before the form binds data: it fills the application list, sets which fields are
     * visible, defaults the category for new records and restores the business-model lookup from
     * the stored id.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the four listed application types are offered in the app dropdown.
        List<ComboItem> items = EPDMETLTaskHelper.initAppComboItem(Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT, AppTypeEnum.BGMD));
        ComboEdit appControl = (ComboEdit) this.getControl("app");
        appControl.setComboItems(items);

        // Called here so a record opened with a connection and app already set shows the matching
        // model fields at once.
        this.databaseLinkVisible();

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Category defaults apply only when not editing; a focusNodeId passed by the caller wins
        // over the fixed fallback id.
        if (OperationStatus.EDIT != this.getView().getFormShowParameter().getStatus()) {
            if (params !=null && params.containsKey("focusNodeId")) {
                this.getModel().setValue(EpdmDsMultiEnum.category.s(), D.l(params.get("focusNodeId")));
            } else {
                this.getModel().setValue(EpdmDsMultiEnum.category.s(), 2144364210610563072L);
            }
        }
        // The value is set between beginInit and endInit so the bizmodel change handler does not
        // clear the entry rows or reset bizmodelid while the record loads.
        this.getModel().beginInit();
        // bizmodelid is the stored key; it is copied into whichever lookup getKeyBizmodel picks
        // for the current app (bizmodeleb for BGMD, bizmodel otherwise).
        this.getModel().setValue(getKeyBizmodel(), D.l(this.getModel().getValue("bizmodelid")));
        this.getModel().endInit();
        this.getView().updateView(getKeyBizmodel());
        // Resets the dirty flag so the defaults set above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Sends the four lookups (connection, model and both business-model fields) to beforeF7Select;
     * bizmodeleb is registered through the shared control helper.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataBaseLinkF7 = this.getView().getControl(EpdmDsMultiEnum.databaselink.s());
        dataBaseLinkF7.addBeforeF7SelectListener(this);
        BasedataEdit modelF7 = this.getView().getControl(EpdmDsMultiEnum.model.s());
        modelF7.addBeforeF7SelectListener(this);
        BasedataEdit bizModelF7 = this.getView().getControl(EpdmDsMultiEnum.bizmodel.s());
        bizModelF7.addBeforeF7SelectListener(this);
        EpbsControlUtils.addF7SelectListener(getView(), this,EpdmDsMultiEnum.bizmodeleb.s());
    }

    /**
     * Narrows each lookup's list before it opens, based on which property triggered it.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

        if (EpdmDsMultiEnum.databaselink.s().equals(name)) {
            // The connection lookup only gets a source_app marker of "epm".
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app","epm");
        }else if (EpdmDsMultiEnum.model.s().equals(name)) {
            ModelF7ParamContext ctx = new ModelF7ParamContext();
            // The source app is the selected app, or the form's own app id when none is chosen
            // yet.
            String app = D.s(this.getModel().getValue(EpdmDsMultiEnum.app.s()));
            if (StringUtils.isNotEmpty(app)) {
                ctx.setSrcAppNum(app);
            } else {
                ctx.setSrcAppNum(this.getView().getFormShowParameter().getAppId());
            }
            // The model list is limited to the apps in which models of the source app type are
            // effective, and the filtered context is also serialized into the lookup as f7params.
            ctx.setQueryAppTypes(Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
            beforeF7SelectEvent.addCustomQFilter(ctx.genQFilter());
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));

        }else if (EpdmDsMultiEnum.bizmodel.s().equals(name)||EpdmDsMultiEnum.bizmodeleb.s().equals(name)) {
            // Assumes these lookups open as list forms, since the cast needs a ListShowParameter.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Business models are limited to the currently selected model; bizmodel is further
            // limited to type "1", while bizmodeleb has no type filter.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("model", "=", getModel().getValue("model_id")));
            if (EpdmDsMultiEnum.bizmodel.s().equals(name)) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("type", "=","1"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change set entry is read, so the handler reacts to the first changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (EpdmDsMultiEnum.databaselink.s().equals(propertyName)) {
            // Connection and app both decide which model fields apply, so a change to either wipes
            // all downstream values and the cube, then recomputes visibility.
            clearLabelValue();
            this.databaseLinkVisible();
        }else if (EpdmDsMultiEnum.app.s().equals(propertyName)) {
            clearLabelValue();
            this.databaseLinkVisible();
        }else if (EpdmDsMultiEnum.model.s().equals(propertyName)) {
            // A new model invalidates the fetched dimensions and both business-model selections.
            this.getModel().deleteEntryData(EpdmDsMultiEnum.entryentity.s());
            this.getModel().setValue(EpdmDsMultiEnum.bizmodel.s(),"");
            this.getModel().setValue(EpdmDsMultiEnum.bizmodeleb.s(),"");
            if (newValue != null) {
                // modelnum mirrors the model's shownumber so later open-API calls can use a number
                // even in the same-account layout.
                this.getModel().setValue(EpdmDsMultiEnum.modelnum.s(), ((DynamicObject) newValue).getString("shownumber"));
            } else {
                this.getModel().setValue(EpdmDsMultiEnum.modelnum.s(), "");
            }
        }else if (EpdmDsMultiEnum.bizmodel.s().equals(propertyName)||EpdmDsMultiEnum.bizmodeleb.s().equals(propertyName)) {
            this.getModel().deleteEntryData(EpdmDsMultiEnum.entryentity.s());
            if (newValue != null) {
                // bizmodelid and bizmodelnum mirror the chosen business model; clearing it sets 0
                // and an empty string.
                this.getModel().setValue(EpdmDsMultiEnum.bizmodelid.s(), ((DynamicObject) newValue).getLong("id"));
                this.getModel().setValue(EpdmDsMultiEnum.bizmodelnum.s(), ((DynamicObject) newValue).getString("number"));
            } else {
                this.getModel().setValue(EpdmDsMultiEnum.bizmodelid.s(), 0L);
                this.getModel().setValue(EpdmDsMultiEnum.bizmodelnum.s(), "");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // The operation type, not the operate key, decides whether this is a save.
        String opType = ((FormOperate) args.getSource()).getType();
        // The duplicate-number check runs only outside edit status, so re-saving an existing
        // record is not blocked by its own number. An empty number skips the number checks only.
        if ("save".equals(opType) && OperationStatus.EDIT !=status) {
            String number = D.s(getModel().getValue("number"));
            if (StringUtils.isEmpty(number)) {
                // A blank number skips the format and uniqueness checks but still requires a cube
                // code.
                this.getAppCube(args);
                return;
            }
            // A number that fails the numbering rule cancels the save with the rule's own message.
            if (!NumberRuleUtils.checkNumber(number)) {
                getView().showTipNotification(NumberRuleUtils.getMessage());
                args.setCancel(true);
                return;
            }
            QFilter filter = new QFilter(EpdmDsMultiEnum.number.s(), "=", number);

            // Uniqueness is checked against all records of the data-source entity.
            if (QueryServiceHelper.exists(EpdmDsMultiEnum.id.ID(), new QFilter[]{filter})) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请重新修改。", "MultiDsFormPlugin_4", "epm-epml-formplugin", new Object[0]));
                return;
            }
        }

        // For a save in edit status, or a new record whose number passed the checks, the cube is
        // resolved; getAppCube cancels the save if none is found.
        if ("save".equals(opType)) {
            //获取cube串
            this.getAppCube(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if ("sync_dim".equals(operateKey)) {
            DynamicObject databaseLinkVal = (DynamicObject) getModel().getValue(EpdmDsMultiEnum.databaselink.s());
            if (databaseLinkVal == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择连接配置。", "MultiDsFormPlugin_1", "epm-epml-formplugin", new Object[0]));
                return;
            }
            String app = D.s(getModel().getValue(EpdmDsMultiEnum.app.s()));
            if (StringUtils.isEmpty(app)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "MultiDsFormPlugin_2", "epm-epml-formplugin", new Object[0]));
                return;
            }
            String modelNum = D.s(getModel().getValue(EpdmDsMultiEnum.modelnum.s()));
            if (StringUtils.isEmpty(modelNum)) {
                getView().showTipNotification(ResManager.loadKDString("请先填写体系信息。", "MultiDsFormPlugin_3", "epm-epml-formplugin", new Object[0]));
                return;
            }

            String bizModelNum = D.s(getModel().getValue(EpdmDsMultiEnum.bizmodelnum.s()));
            // A business-model number is required only for EMR and BGMD; the other two apps may
            // sync with a model number alone.
            if (AppTypeEnum.EMR.getAppNum().equals(app)&&StringUtils.isEmpty(bizModelNum)) {
                getView().showTipNotification(ResManager.loadKDString("请先填写多维模型信息。", "MultiDsFormPlugin_5", "epm-epml-formplugin", new Object[0]));
                return;
            }
            if (AppTypeEnum.BGMD.getAppNum().equals(app)&&StringUtils.isEmpty(bizModelNum)) {
                getView().showTipNotification(ResManager.loadKDString("请先填写数据集信息。", "MultiDsFormPlugin_10", "epm-epml-formplugin", new Object[0]));
                return;
            }

            //获取连接配置
            DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(Long.valueOf(databaseLinkVal.getLong("id")), "isc_database_link");

            // Old rows are removed before the query, so a failed or empty result leaves the entry
            // empty.
            getModel().deleteEntryData(EpdmDsMultiEnum.entryentity.s());

            // A same-tenant, same-account base-platform connection is passed as null; otherwise
            // the full connection record goes to the app's query.
            CustomApiResult<Object> dims = AppOpenApiHelper.get(app).queryDims(app, modelNum, bizModelNum, isSelf(databaseLinkFull) ? null : databaseLinkFull);
            if (null != dims && dims.isStatus() && dims.getData()!=null && CollectionUtils.isNotEmpty((List<Object>) dims.getData())) {
                ArrayList<HashMap<String, Object>> dimsData = (ArrayList<HashMap<String, Object>>) dims.getData();
                // Rows are created in one batch and then filled by index; for example, three
                // returned dimensions fill rows 0, 1 and 2 in the returned order.
                getModel().batchCreateNewEntryRow(EpdmDsMultiEnum.entryentity.s(), dimsData.size());
                for (int i = 0; i < dimsData.size(); i++) {
                    getModel().setValue(EpdmDsMultiEnum.dimnumber.s(), dimsData.get(i).get("number"), i);
                    getModel().setValue(EpdmDsMultiEnum.dimname.s(), dimsData.get(i).get("name"), i);
                    getModel().setValue(EpdmDsMultiEnum.dimtype.s(), dimsData.get(i).get("membermodel"), i);
                    getModel().setValue(EpdmDsMultiEnum.dimensionid.s(), dimsData.get(i).get("id"), i);
                    getModel().setValue(EpdmDsMultiEnum.mddimtype.s(), dimsData.get(i).get("mdDimType"), i);
                }
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "MultiDsFormPlugin_7", "epm-epml-formplugin", new Object[0]));
            } else if ((null != dims && !dims.isStatus()) && StringUtils.isNotEmpty(dims.getMessage()) && AppOpenApiError.showErrorMsg(dims.getErrorCode())) {
                getView().showTipNotification(dims.getMessage());
            } else {
                getView().showTipNotification(ResManager.loadKDString("维度信息为空。", "MultiDsFormPlugin_6", "epm-epml-formplugin", new Object[0]));
            }
        }
    }


    /**
     * Supplies a copy of the entity type in which the bizmodel and bizmodeleb lookups point at the
     * right base entities for this deployment.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 获取当前实体元数据对象
        try{
            // The original type is cloned so the changes apply only to this form and do not alter
            // the shared metadata.
            MainEntityType entityType = (MainEntityType) e.getOriginalEntityType().clone();
            setBizmodelBasedata("emr_bizmodel","bizmodel",entityType);
            DIMemberMapHelper.get().setBizmodelBasedata(entityType,"bizmodeleb");
            // 设置动态属性
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            // The checked clone exception is rethrown unchecked because this override cannot
            // declare it.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 要先判断 是否存在
     * 若存在 根据数据模型 修改bizmodel
     * @param baseEntityId
     * @param bizModelName
     * @param entityType
     */
    private void setBizmodelBasedata(String baseEntityId, String bizModelName, MainEntityType entityType) {
        // When the base entity does not exist, the property keeps its original binding.
        if(IDataModelUtils.entryExists(baseEntityId)){
            BasedataProp datasetProp = (BasedataProp) entityType.getProperty(bizModelName);
            datasetProp.setBaseEntityId(baseEntityId);
            // The complex type is reloaded from the new base entity id so the property's fields
            // match the entity it now points at.
            datasetProp.setComplexType(EntityMetadataCache.getDataEntityType(datasetProp.getBaseEntityId()));
        }
    }

    /**
     * Clears everything that depends on the connection or app, including the cube, which is
     * derived from model and business model.
     */
    private void clearLabelValue() {
        this.getModel().deleteEntryData(EpdmDsMultiEnum.entryentity.s());
        this.getModel().setValue(EpdmDsMultiEnum.model.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.modelnum.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.bizmodel.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.bizmodeleb.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.bizmodelnum.s(), "");
        this.getModel().setValue(EpdmDsMultiEnum.cube.s(), "");
    }

    /**
     * Shows either the base-data lookups or the typed-number fields, depending on whether the
     * connection is the same account, and shows business-model fields only for EMR and BGMD.
     */
    protected void databaseLinkVisible() {
        //先隐藏
        this.getView().setVisible(false,
                new String[]{EpdmDsMultiEnum.model.s()
                        , EpdmDsMultiEnum.bizmodel.s()
                        , EpdmDsMultiEnum.bizmodeleb.s()
                        , EpdmDsMultiEnum.modelnum.s()
                        , EpdmDsMultiEnum.bizmodelnum.s()
                });
        DynamicObject databaseLinkVal = (DynamicObject) getModel().getValue(EpdmDsMultiEnum.databaselink.s());
        String app = D.s(getModel().getValue(EpdmDsMultiEnum.app.s()));
        // With no connection or no app, all five fields stay hidden.
        if (databaseLinkVal==null||StringUtils.isEmpty(app)) {
            return;
        }
        //获取连接配置
        DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(Long.valueOf(databaseLinkVal.getLong("id")), "isc_database_link");

        //基础平台多维是否是本租户本账号
        boolean isSameAccount = MultiDsHelper.get().isSameAccount(databaseLinkFull);
        AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(app);
        boolean isEmr = appTypeEnum == AppTypeEnum.EMR;
        boolean isEb = appTypeEnum == AppTypeEnum.BGMD;

        // Same-account connections get the model lookup plus the business-model lookup for EMR or
        // BGMD; for example, BGMD shows model and bizmodeleb.
        if (isSameAccount) {
            this.getView().setVisible(true, new String[]{EpdmDsMultiEnum.model.s()});
            if (isEmr|| isEb) {
                this.getView().setVisible(true, new String[]{getKeyBizmodel()});
            }
        } else {
            // Other connections get the typed model number, and the business-model number only for
            // EMR or BGMD.
            this.getView().setVisible(true, new String[]{EpdmDsMultiEnum.modelnum.s()});
            this.getView().setVisible(isEmr||isEb, new String[]{EpdmDsMultiEnum.bizmodelnum.s()});
        }
    }

    /**
     * 是否基础平台多维，并且是本租户本账号
     * @param databaseLinkFull
     * @return
     */
    private boolean isSelf(DynamicObject databaseLinkFull) {
        // Delegates the check to the shared data-source helper.
        return MultiDsHelper.get().isSelf(databaseLinkFull);
    }

    protected String getKeyBizmodel(){
        // BGMD uses bizmodeleb, and any other app value, including none, uses bizmodel.
        String app = (String) getModel().getValue("app");
        return AppTypeEnum.BGMD.getAppNum().equals(app)?EpdmDsMultiEnum.bizmodeleb.s():EpdmDsMultiEnum.bizmodel.s();
    }
    /**
     * 获取应用cube
     *
     * @param args
     */
    protected void getAppCube(BeforeDoOperationEventArgs args) {
        String app = (String) getModel().getValue("app");
        DynamicObject databaseLinkVal = (DynamicObject) getModel().getValue(EpdmDsMultiEnum.databaselink.s());
        if (databaseLinkVal == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择连接配置。", "MultiDsFormPlugin_1", "epm-epml-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //获取连接配置
        DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(Long.valueOf(databaseLinkVal.getLong("id")), "isc_database_link");
        boolean isSameAccount = MultiDsHelper.get().isSameAccount(databaseLinkFull);

        String cube = null;
        String errMsg = null;
        // Same-account connections resolve the cube locally from the chosen base data; other
        // connections call the remote open API with the typed numbers.
        if (isSameAccount) {
            DynamicObject model = (DynamicObject) getModel().getValue(EpdmDsMultiEnum.model.s());
            DynamicObject bizmodel = (DynamicObject) getModel().getValue(getKeyBizmodel());
            cube = DataModelHelper.getAppCube(app, model, bizmodel);
        } else {
            String modelNum = D.s(getModel().getValue(EpdmDsMultiEnum.modelnum.s()));
            String bizModelNum = D.s(getModel().getValue(EpdmDsMultiEnum.bizmodelnum.s()));
            CustomApiResult<Object> result = DataModelHelper.getAppCubeByOpenApi(app, modelNum, bizModelNum, databaseLinkFull);
            if(result.isStatus()){
                // On success the cube is read from the "cube" key of the returned map; null data
                // leaves the cube empty, and a failure keeps the remote message.
                cube = null!=result.getData()?(String) ((Map) result.getData()).get("cube"):null;
            }else{
                errMsg = result.getMessage();
            }
        }

        if(StringUtils.isEmpty(cube)) {
            // An empty cube cancels the save, showing the remote error if one was returned or the
            // generic message otherwise.
            errMsg = StringUtils.isNotEmpty(errMsg)?errMsg:ResManager.loadKDString("未获取到多维cube编码。", "MultiDsFormPlugin_8", "epm-epml-formplugin", new Object[0]);
            getView().showTipNotification(errMsg);
            args.setCancel(true);
        }else{
            // The resolved cube is stored on the record before the save continues.
            getModel().setValue(EpdmDsMultiEnum.cube.s(),cube);
        }
    }

}
