/*
 * Backs a dialog that edits one ETL task parameter reference: it reads an optional JSON reference
 * from the "data" custom parameter, fills the form for its reference type, and on the "ok"
 * operation rebuilds a reference object from the form, returns its JSON to the parent and closes.
 * The reftype field drives the rest: which fields are visible, which init and build methods run,
 * and which source entity the field pickers use. Field changes cascade, so picking an app, model,
 * data model or business model clears dependent values and reloads the dimension combo. Dimension
 * data fetched while the combo is rebuilt is cached in the page cache under "entryentity" plus the
 * dimension number, and the dimension entry row and the returned reference both read it back from
 * there. Child pickers for dimension members and fields report back through closedCallBack, keyed
 * by the action ids they were opened with.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.bd.manage.ManageRefPropsPlugin;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelRefHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.bo.DataRange;
import kd.epm.epdm.business.etl.bo.EnumRange;
import kd.epm.epdm.business.etl.bo.EtlParamRefBDBO;
import kd.epm.epdm.business.etl.bo.EtlParamRefBO;
import kd.epm.epdm.business.etl.bo.EtlParamRefDimBO;
import kd.epm.epdm.business.etl.bo.EtlParamRefEnumPO;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.fieldrange.DimF7Param;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.business.fieldrange.Range;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * Form plugin that is also its own F7 listener; registerListener attaches this instance to the
 * model, data model and business model pickers so beforeF7Select can narrow their lists.
 */
public class EtlTaskParamRefFormPlugin
extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Holds the name of a DataModelRefTypeEnum constant; an unknown or empty name matches no case
     * in initData, visibleChange or selRefBO, so nothing is loaded, the listed type-specific
     * fields stay hidden and ok returns nothing.
     */
    public static final String FIELD_REFTYPE = "reftype";
    public static final String FIELD_MODEL = "model";
    // 应用
    public static final String FIELD_APP = "app";
    // 数据模型
    public static final String FIELD_DATAMODEL = "datamodel";
    // 业务模型
    public static final String FIELD_BIZ_MODEL = "bizmodel";
    // 维度
    public static final String FIELD_DIMENSION = "dimension";
    // 实体对象
    public static final String FIELD_ENTITYOBJECT = "entityobject";
    // 辅助资料
    public static final String FIELD_ASSISTANTDATA = "assistantdata";
    // 关联字段
    public static final String FIELD_REFFIELD = "reffield";
    // 枚举
    public static final String FIELD_ENUMVALUE = "name";
    /**
     * The enum field itself; selRefEnumBO reads its value back through
     * DataModelRefHelper.setEnumRefValue, while the enum name goes into the "name" field.
     */
    public static final String FIELD_ENUM = "enum";

    // 维度
    public static final String DIMENSION_ENTRYENTITY = "entryentity";
    /**
     * Columns of the single dimension row that fieldDimensionChanged creates; openDimRangePage
     * reads dimnum and dimrangevalue from row 0.
     */
    public static final String ENTRYENTITY_DIMID = "dimid";
    public static final String ENTRYENTITY_DIMNUM = "dimnum";
    public static final String ENTRYENTITY_DIMNAME = "dimname";
    /**
     * dimrange holds the shortened text shown to the user and dimrangevalue the full JSON list of
     * Range objects; updateMemberRangeVal writes both together.
     */
    public static final String ENTRYENTITY_DIMRANGE = "dimrange";
    public static final String ENTRYENTITY_DIMRANGEVALUE = "dimrangevalue";

    // 字段条件
    public static final String DATARANGE_ENTRYENTITY = "datarange";
    /**
     * Columns of the field-condition entry; each row becomes one DataRange when ok is pressed, and
     * rangedesc carries the field label returned by the field picker.
     */
    public static final String DATARANGE_FIELD = "rangefield";
    public static final String DATARANGE_DESC = "rangedesc";
    public static final String DATARANGE_COMPARE = "rangecompare";
    public static final String DATARANGE_DATAVALUE = "rangevalue";

    // 枚举值录入
    public static final String ENUM_ENTRYENTITY = "enumentryentity";
    /**
     * Enum entry columns, copied one-to-one into EnumRange objects on load and on ok.
     */
    public static final String ENUM_NUMBER = "enumnumber";
    public static final String ENUM_NAME = "enumname";

    /**
     * Works on a clone so the entity type handed in by the event is not changed, lets
     * DIMemberMapHelper adjust the bizmodel basedata property on the clone, and installs the clone
     * as the form's entity type; a clone failure is rethrown unchecked.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType entityType = (MainEntityType) e.getOriginalEntityType().clone();
            DIMemberMapHelper.get().setBizmodelBasedata(entityType, "bizmodel");
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载数据
        this.initData();
        // Runs after initData because visibility depends on the reftype value that initData may
        // have just set.
        this.visibleChange();
    }

    private void initData() {
        // The caller passes an existing reference as JSON in the "data" custom parameter; without
        // it the form opens blank.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String refData = D.s(customParams.get("data"));
        if (StringUtils.isEmpty(refData)) {
            return;
        }
        EtlParamRefBO refBO = JSONUtils.parse(refData, EtlParamRefBO.class);
        if (refBO == null) {
            return;
        }
        String type = refBO.getRefType();
        // Set before the type-specific fields because fieldDimensionChanged, reached from
        // initDimData, reads reftype to decide whether to create a dimension row.
        this.getModel().setValue(FIELD_REFTYPE, type);

        // Entity object and assistant data share one loader, which picks its target field from the
        // type string; a name not found in the enum leaves only reftype set.
        DataModelRefTypeEnum typeEnum = DataModelRefTypeEnum.getEnumByName(type);
        if (typeEnum != null) {
            switch (typeEnum) {
                case Entityobject:
                case Assistantdata:
                    this.initBDData(refBO);
                    break;
                case Enum:
                    this.initEnumData(refBO);
                    break;
                case EpmDimension:
                    this.initDimData(refBO);
                    break;
                default:
                    break;
            }
        }
    }

    private void initDimData(EtlParamRefBO refBO) {
        // Each init method checks the parsed object's subclass before casting; if it does not
        // match, nothing beyond reftype is loaded.
        if (refBO instanceof EtlParamRefDimBO) {
            EtlParamRefDimBO dimBO = (EtlParamRefDimBO) refBO;
            this.getModel().setValue(FIELD_APP, dimBO.getApp());
            this.getModel().setValue(FIELD_MODEL, dimBO.getModel());
            this.getModel().setValue(FIELD_DATAMODEL, dimBO.getDataModel());
            this.getModel().setValue(FIELD_BIZ_MODEL, dimBO.getBizModel());

            // Must run before the dimension is set: it rebuilds the dimension combo items, caches
            // each dimension's data and selects the first item, which the next line overwrites
            // with the saved dimension.
            this.fieldDataModelChanged();

            this.getModel().setValue(FIELD_DIMENSION, dimBO.getValue());

            // Called explicitly so the dimension entry matches the restored dimension.
            this.fieldDimensionChanged();
        }
    }

    private void initBDData(EtlParamRefBO refBO) {
        if (refBO instanceof EtlParamRefBDBO) {
            EtlParamRefBDBO bdbo = (EtlParamRefBDBO) refBO;
            // Assistant data goes to the assistantdata field and every other type reaching here to
            // the entity object field.
            if (DataModelRefTypeEnum.Assistantdata.name().equals(refBO.getRefType())) {
                this.getModel().setValue(FIELD_ASSISTANTDATA, bdbo.getValue());
            } else {
                this.getModel().setValue(FIELD_ENTITYOBJECT, bdbo.getValue());
            }
            this.getModel().setValue(FIELD_REFFIELD, bdbo.getRefField());

            List<DataRange> dataRangeList = bdbo.getDataRangeList();
            // Existing rows are cleared only when saved ranges exist; an empty or null list leaves
            // the entry as it is.
            if (CollectionUtils.isNotEmpty(dataRangeList)) {
                DynamicObjectCollection entryEntityCollection =
                        this.getModel().getEntryEntity(DATARANGE_ENTRYENTITY);
                entryEntityCollection.clear();
                for (DataRange dataRange : dataRangeList) {
                    DynamicObject entryEntity = entryEntityCollection.addNew();
                    entryEntity.set(DATARANGE_FIELD, dataRange.getRangeField());
                    entryEntity.set(DATARANGE_DESC, dataRange.getRangeDesc());
                    entryEntity.set(DATARANGE_COMPARE, dataRange.getRangeCompare());
                    entryEntity.set(DATARANGE_DATAVALUE, dataRange.getRangeValue());
                }
            }
        }
    }

    private void initEnumData(EtlParamRefBO refBO) {
        if (refBO instanceof EtlParamRefEnumPO) {
            EtlParamRefEnumPO enumPO = (EtlParamRefEnumPO) refBO;
            // FIELD_ENUMVALUE is the "name" field, so the enum name and the enum value land in two
            // different fields.
            this.getModel().setValue(FIELD_ENUMVALUE, enumPO.getName());
            this.getModel().setValue(FIELD_ENUM, enumPO.getValue());

            List<EnumRange> enumRangeList = enumPO.getEnumRangeList();
            // Same rule as the data ranges: the enum entry is replaced only when saved rows exist.
            if (CollectionUtils.isNotEmpty(enumRangeList)) {
                DynamicObjectCollection entryEntityCollection =
                        this.getModel().getEntryEntity(ENUM_ENTRYENTITY);
                entryEntityCollection.clear();
                for (EnumRange range : enumRangeList) {
                    DynamicObject entryEntity = entryEntityCollection.addNew();
                    entryEntity.set(ENUM_NUMBER, range.getEnumNumber());
                    entryEntity.set(ENUM_NAME, range.getEnumName());
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // One click handler serves the dimension range cell, the reference field and the range
        // field column; click dispatches by control key.
        this.addClickListeners(ENTRYENTITY_DIMRANGE, FIELD_REFFIELD, DATARANGE_FIELD);

        // Model and data model pickers are wired directly; the business model picker is wired
        // through EpbsControlUtils together with vars_basedata.
        BasedataEdit modelF7 = this.getView().getControl(FIELD_MODEL);
        modelF7.addBeforeF7SelectListener(this);

        BasedataEdit dataModelF7 = this.getView().getControl(FIELD_DATAMODEL);
        dataModelF7.addBeforeF7SelectListener(this);

        EpbsControlUtils.addF7SelectListener(this.getView(), this,
                new String[] {FIELD_BIZ_MODEL, "vars_basedata"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the property whose picker is about to open; any other picker opens without
        // extra filters.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (FIELD_MODEL.equals(name)) {
            this.fieldModelF7(beforeF7SelectEvent);
        } else if (FIELD_DATAMODEL.equals(name)) {
            // 数据模型过滤
            beforeF7SelectEvent.getCustomQFilters().add(
                    EPDMETLTaskHelper.getModelQFilter(this.getModel(), FIELD_APP, "model_id"));
        } else if (FIELD_BIZ_MODEL.equals(name)) {
            this.fieldBizModelF7(beforeF7SelectEvent);
        }
    }

    private void fieldModelF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The context both builds the query filter and travels to the F7 page serialized as
        // "f7params", so the page works from the same source app and app types.
        ModelF7ParamContext ctx = new ModelF7ParamContext();
        // 根据应用字段设置来源应用，未选应用时取当前应用
        String app = D.s(this.getModel().getValue(FIELD_APP));
        // Falls back to the app of the form's own show parameter when no app is chosen.
        if (StringUtils.isNotEmpty(app)) {
            ctx.setSrcAppNum(app);
        } else {
            ctx.setSrcAppNum(this.getView().getFormShowParameter().getAppId());
        }
        // The app types to query come from ModelListHelper.getModelEffectiveApps applied to the
        // context's source app type.
        ctx.setQueryAppTypes(Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));

        beforeF7SelectEvent.addCustomQFilter(ctx.genQFilter());
        beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));
    }

    private void fieldBizModelF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject model = (DynamicObject) getModel().getValue(FIELD_MODEL);
        // Without a chosen model no filter is added, so the business model list is not restricted.
        if (model == null) {
            return;
        }
        // Keeps only business models whose model column equals the chosen model's primary key.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", model.getPkValue()));
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // Any of the three model fields rebuilds the dimension list; propertyValueChange then
        // clears the fields that depend on the changed one, and visibleChange runs last for every
        // key so the layout follows the current app and type.
        if (FIELD_MODEL.equals(key)
                || FIELD_DATAMODEL.equals(key)
                || FIELD_BIZ_MODEL.equals(key)) {
            this.fieldDataModelChanged();
        } else if (FIELD_DIMENSION.equals(key)) {
            // 维度改变
            this.fieldDimensionChanged();
        }
        this.propertyValueChange(key);
        this.visibleChange();
    }

    // 三个字段变化 ， 清空所有字段（动态字段除外）
    private void fieldDataModelChanged() {
        // Clears the combo, the dimension entry and the dimension value first, so every early
        // return below leaves the dimension section empty rather than stale.
        ComboEdit appControl = this.getControl(FIELD_DIMENSION);
        List<ComboItem> comboItems = new ArrayList<>(10);
        appControl.setComboItems(comboItems);
        this.getModel().deleteEntryData(DIMENSION_ENTRYENTITY);
        this.getModel().setValue(FIELD_DIMENSION, null);

        // 查询维度集合
        String app = D.s(this.getModel().getValue(FIELD_APP));
        // Both an app and a model are required to query dimensions.
        if (StringUtils.isEmpty(app)) {
            return;
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue(FIELD_MODEL);
        if (model == null) {
            return;
        }
        String bizModelNum = "";
        // 管报关系模型
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            DynamicObject dataModel =
                    (DynamicObject) this.getModel().getValue(FIELD_DATAMODEL);
            if (dataModel == null) {
                return;
            }
            Long iscMainId = dataModel.getLong("id");
            Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(iscMainId));
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(dataModelMainIdMap.get(iscMainId));
            if (mdModel == null) {
                // A data model without a business extension stops the change with a business
                // exception.
                throw new KDBizException(
                        ResManager.loadKDString("管报关系模型配置错误。", "EtlTaskParamRefFormPlugin_5", "epm-epml-formplugin"));
            }
            Long bizModelId = mdModel.getBusModelId();

            DynamicObject bizModel = EPDMETLTaskHelper.qryBizModelById(bizModelId, app);
            // A business model that is not found gives an empty number, which is still passed to
            // the dimension query.
            bizModelNum = bizModel == null ? "" : bizModel.getString("number");
        } else if (EPDMETLTaskHelper.isBgmd(app)) {
            DynamicObject bizModel = (DynamicObject) this.getModel().getValue(FIELD_BIZ_MODEL);

            if (bizModel == null) {
                return;
            }

            bizModelNum = bizModel.getString("number");
        }
        DynamicObject selfLink = EPDMConstant.getSelfLink(false);
        // Dimensions are queried through the self link by app, the model's shownumber and the
        // business model number.
        ArrayList<HashMap> dimsData = EPDMETLTaskHelper.qryDims(selfLink, app, model.getString("shownumber"), bizModelNum);
        if (CollectionUtils.isNotEmpty(dimsData)) {
            for (int i = 0; i < dimsData.size(); i++) {
                String dimNumber = D.s(dimsData.get(i).get("number"));
                String dimName = D.s(dimsData.get(i).get("name"));
                comboItems.add(new ComboItem(new LocaleString(dimName), dimNumber));
                // Each dimension's full map is cached as JSON under "entryentity" plus its number,
                // e.g. number Account gives key entryentityAccount; fieldDimensionChanged and
                // selRefDimBO read it back.
                this.getPageCache().put(DIMENSION_ENTRYENTITY + dimNumber, JSONUtils.toJson(dimsData.get(i)));
            }
            appControl.setComboItems(comboItems);
            // The first dimension returned is selected by default; an empty result leaves the
            // combo empty and no dimension selected.
            this.getModel().setValue(FIELD_DIMENSION, comboItems.get(0).getValue());
        }
    }

    private void fieldDimensionChanged() {
        // The entry is rebuilt from scratch on every call, so it never holds more than one row.
        this.getModel().deleteEntryData(DIMENSION_ENTRYENTITY);
        // 加载数据
        String dimension = D.s(this.getModel().getValue(FIELD_DIMENSION));
        if (StringUtils.isEmpty(dimension)) {
            return;
        }
        // Reads the map cached by fieldDataModelChanged; if it parses to null the entry stays
        // empty.
        String dimData = this.getPageCache().get(DIMENSION_ENTRYENTITY + dimension);
        HashMap dimMap = JSONUtils.parse(dimData, HashMap.class);
        if (dimMap == null) {
            return;
        }
        // 如果是业务维度，不需要加载层级
        if (DataModelRefTypeEnum.EpmDimension.name().equals(this.getModel().getValue(FIELD_REFTYPE))) {
            return;
        }
        // For non-EpmDimension types one row is created with the cached id and name and the chosen
        // dimension number.
        int row = this.getModel().createNewEntryRow(DIMENSION_ENTRYENTITY);
        this.getModel().setValue(ENTRYENTITY_DIMID, dimMap.get("id"), row);
        this.getModel().setValue(ENTRYENTITY_DIMNUM, dimension, row);
        this.getModel().setValue(ENTRYENTITY_DIMNAME, dimMap.get("name"), row);
    }

    private void propertyValueChange(String key) {
        // Cascading reset: each key clears only the values that depend on it, following the chain
        // reftype, app, model, then data model or business model.
        switch (key) {
            // A new reference type drops every type-specific value listed here and empties all
            // three entries.
            case FIELD_REFTYPE:
                this.getModel().setValue(FIELD_APP, "");
                this.getModel().setValue(FIELD_ENUMVALUE, "");
                this.getModel().setValue(FIELD_ENUM, null);
                this.getModel().setValue(FIELD_ENTITYOBJECT, null);
                this.getModel().setValue(FIELD_ASSISTANTDATA, null);
                this.getModel().deleteEntryData(DIMENSION_ENTRYENTITY);
                this.getModel().deleteEntryData(DATARANGE_ENTRYENTITY);
                this.getModel().deleteEntryData(ENUM_ENTRYENTITY);
                break;
            case FIELD_APP:
                this.getModel().setValue(FIELD_MODEL, null);
                break;
            // A new model invalidates the data model and business model chosen under it, and the
            // reference field.
            case FIELD_MODEL:

                this.getModel().setValue(FIELD_DATAMODEL, null);
                this.getModel().setValue(FIELD_BIZ_MODEL, null);
                this.getModel().setValue(FIELD_REFFIELD, "");
                break;

            case FIELD_DATAMODEL:
            case FIELD_BIZ_MODEL:
                this.getModel().deleteEntryData(DIMENSION_ENTRYENTITY);
                break;
            // A new source entity invalidates its field conditions and the reference field, since
            // both name fields of the previous entity.
            case FIELD_ENTITYOBJECT:
            case FIELD_ASSISTANTDATA:
                this.getModel().deleteEntryData(DATARANGE_ENTRYENTITY);
                this.getModel().setValue(FIELD_REFFIELD, "");
                break;
            // Emptying the range field also clears its description so the row does not keep a
            // label for a field that is gone.
            case DATARANGE_FIELD:
                String value = (String) this.getModel().getValue(DATARANGE_FIELD);
                if (StringUtils.isEmpty(value)) {
                    this.getModel().setValue(DATARANGE_DESC, null);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Keys match those registered in registerListener; the boolean tells openRefFieldSelect
        // whether the picker serves a range row or the reference field.
        String key = ((Control) evt.getSource()).getKey();
        if (ENTRYENTITY_DIMRANGE.equals(key)) {
            this.openDimRangePage();
        } else if (FIELD_REFFIELD.equals(key)) {
            this.openRefFieldSelect(false);
        } else if (DATARANGE_FIELD.equals(key)) {
            this.openRefFieldSelect(true);
        }
    }

    /**
     * 打开维度成员设置页面
     */
    private void openDimRangePage() {
        String app = D.s(this.getModel().getValue(FIELD_APP));

        DimF7Param dimF7Param = new DimF7Param();

        // The model id is set only when a model is chosen; the business model id is resolved by
        // the helper from the app, bizmodel and datamodel fields.
        DynamicObject tarModelObj = (DynamicObject) this.getModel().getValue(FIELD_MODEL);
        if (tarModelObj != null) {
            dimF7Param.setModelId(tarModelObj.getLong("id"));
        }

        dimF7Param.setBizModelId(EPDMETLTaskHelper.getBizModelId(this.getModel(), app,
                FIELD_BIZ_MODEL, FIELD_DATAMODEL));
        // Dimension number and saved range are taken from row 0, the only row
        // fieldDimensionChanged creates.
        String fieldNumber = D.s(this.getModel().getValue(ENTRYENTITY_DIMNUM, 0));

        dimF7Param.setDimNumber(fieldNumber);

        // Opens as a multi-select member picker whose close callback uses the dimrange key, which
        // closedCallBack routes to closedCallBackDimRange.
        dimF7Param.setF8(true);
        dimF7Param.setMulSelect(true);
        dimF7Param.setCloseCallBackKey(ENTRYENTITY_DIMRANGE);
        dimF7Param.setAppNumber(app);


        // 取出值
        String rangeValue = D.s(this.getModel().getValue(ENTRYENTITY_DIMRANGEVALUE, 0));
        // A previously saved range is deserialized back into Range objects so the picker opens
        // with those members preselected.
        if (StringUtils.isNotEmpty(rangeValue)) {
            List<Range> rangeList = ObjectSerialUtil.parseObject4Nested(rangeValue, List.class,
                    new Class[]{Range.class});
            dimF7Param.setSelectedValues(rangeList);
        }
        EPDMETLTaskHelper.openDimMemberF7(this, dimF7Param);
    }

    /**
     * 打开字段选择页面
     *
     * @param isDataRange 是否为数据过滤条件
     */
    private void openRefFieldSelect(boolean isDataRange) {
        String fieldKey;
        String callbackId;
        String caption;
        // A range-row picker reports back through the datarange callback id and a reference-field
        // picker through reffield; closedCallBack tells them apart by that id.
        if (isDataRange) {
            fieldKey = DATARANGE_FIELD;
            callbackId = DATARANGE_ENTRYENTITY;
            caption = ResManager.loadKDString("字段设置", "EtlTaskParamRefFormPlugin_10", "epm-epml-formplugin");
        } else {
            fieldKey = FIELD_REFFIELD;
            callbackId = FIELD_REFFIELD;
            caption = ResManager.loadKDString("关联字段设置", "EtlTaskParamRefFormPlugin_7", "epm-epml-formplugin");
        }
        List<String> selectList = new ArrayList<>(2);
        // The current value, if any, is passed as the single preselected field.
        String fieldValue = D.s(IDataModelUtils.getObjectValue(this.getModel(), fieldKey));
        if (StringUtils.isNotEmpty(fieldValue)) {
            selectList.add(fieldValue);
        }

        // An empty source number, whether from a missing entity or a type without a source entity,
        // means no picker is opened.
        String sourceNumber = this.getSourceNumber();
        if (StringUtils.isNotEmpty(sourceNumber)) {
            Map<String, Object> paramMap = new HashMap<>(16);
            // Limits the picker to leaf fields.
            paramMap.put("OnlySelectLeaf", "true");
            ManageRefPropsPlugin.openF7(this, caption, sourceNumber, selectList, callbackId,
                    false, paramMap);
        }
    }

    private String getSourceNumber() {
        // Entity object and assistant data types need their source chosen first; otherwise a tip
        // is shown and the empty result stops the caller.
        String refType = (String) this.getModel().getValue(FIELD_REFTYPE);
        // 如果为实体或者辅助资料，需要先选择实体或者资料
        if ((DataModelRefTypeEnum.Entityobject.name().equals(refType)
                && this.getModel().getValue(FIELD_ENTITYOBJECT) == null)
                || (DataModelRefTypeEnum.Assistantdata.name().equals(refType)
                && this.getModel().getValue(FIELD_ASSISTANTDATA) == null)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择数据模型。", "EtlTaskParamRefFormPlugin_8", "epm-epml-formplugin"));
            return "";
        }
        // For the Entityobject type this is reached only with the entity object set, which the
        // overload below relies on because it dereferences that value.
        return this.getSourceNumber(refType);
    }

    private void openRangeFieldPage() {
        Map<String, IDataEntityProperty> propertyMap =
                MetadataUtil.getAliasToProperty(this.getSourceNumber());
        List<Map<String, Object>> fieldList = new ArrayList<>(20);
        for (Map.Entry<String, IDataEntityProperty> entry : propertyMap.entrySet()) {
            Map<String, Object> field = new HashMap<>(8);
            field.put("id", ID.genLongId());
            field.put("pid", 0L);
            field.put("fullnumber", entry.getValue().getName());
            field.put("field", entry.getValue().getName());
            field.put("data_type", "");
            if (entry.getValue().getDisplayName() != null) {
                field.put("label", entry.getValue().getDisplayName().getLocaleValue());
            } else {
                field.put("label", entry.getValue().getName());
            }
            field.put("is_multiple", false);
            field.put("is_required", false);
            field.put("is_primary_key", false);
            field.put("is_private", false);
            field.put("isLeaf", true);
            fieldList.add(field);
        }
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("$row", IDataModelUtils.getEntryRowIndex(this, DATARANGE_ENTRYENTITY));
        param.put("customData", customData);
        param.put("fieldList", fieldList);
        FormOpener.showForm(this, "epdm_etl_field_select", "", param, DATARANGE_ENTRYENTITY);
    }

    /**
     * Entity objects use the chosen object's number, assistant data uses the fixed detail entity,
     * and any other type gives an empty string.
     */
    private String getSourceNumber(String refType) {
        // 实体对象
        if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
            return ((DynamicObject) this.getModel().getValue(FIELD_ENTITYOBJECT)).getString(
                    "number");
        }
        // 辅助资料，固定取固定值
        else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
            return "bos_assistantdata_detail";
        } else {
            return "";
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Routes by the action id given when the child page was opened; the reference-field branch
        // needs non-null data, the other two handlers check it themselves.
        String action = event.getActionId();
        Object returnData = event.getReturnData();
        if (ENTRYENTITY_DIMRANGE.equals(action)) {
            this.closedCallBackDimRange(returnData);
        } else if (FIELD_REFFIELD.equals(action) && returnData != null) {
            this.closedCallBackRefField(returnData);
        } else if (DATARANGE_ENTRYENTITY.equals(action)) {
            this.closedCallBackDataRange(returnData);
        }
    }

    private void closedCallBackDimRange(Object returnData) {
        if (returnData == null) {
            return;
        }
        this.updateMemberRangeVal(returnData);
    }

    /*
    方法说明：设置维度范围
    */
    private void updateMemberRangeVal(Object rangeVal) {
        // Both values stay null unless the result is a List, so a non-list result clears the row's
        // display text and stored range.
        String rangeValShowStr = null;
        String rangeValStr = null;

        if (rangeVal instanceof List) {
            StringBuilder sb = new StringBuilder();
            // Only MemberRange items add text to the display string, yet the whole list is
            // serialized into the stored value.
            for (Object rangeObj : (List<?>) rangeVal) {
                if (rangeObj instanceof MemberRange) {
                    MemberRange memberRange = (MemberRange) rangeObj;

                    sb.append(memberRange.getShowStr()).append(',');
                }
            }
            // Display text is cut to 30 characters plus an ellipsis; e.g. show strings A and B
            // build 'A,B,' (4 chars) and lose the trailing comma to give 'A,B', while a
            // 40-character string keeps its first 30 and becomes 33 characters.
            if (sb.length() > 30) {
                sb.setLength(30);
                sb.append("...");
            } else if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                sb.setLength(sb.length() - 1);
            }
            rangeValShowStr = sb.toString();
            rangeValStr = ObjectSerialUtil.toJson4Nested(rangeVal, List.class, new Class[]{Range.class});
        }

        IDataModel dataModel = this.getModel();
        // Both fields go to the same current dimension row so the shown text and the stored JSON
        // stay in step.
        int rowIndex = dataModel.getEntryCurrentRowIndex(DIMENSION_ENTRYENTITY);
        dataModel.setValue(ENTRYENTITY_DIMRANGE, rangeValShowStr, rowIndex);

        dataModel.setValue(ENTRYENTITY_DIMRANGEVALUE, rangeValStr, rowIndex);
    }

    /**
     * The picker returns selected field keys under RefProps; the reference field is set only when
     * exactly one is returned, so an empty or multiple selection leaves it unchanged.
     */
    private void closedCallBackRefField(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            List<String> refProps = (List<String>) returnMap.get("RefProps");
            if (refProps.size() == 1) {
                this.getModel().setValue(FIELD_REFFIELD, refProps.get(0));
            }
        }
    }

    /**
     * Takes the first returned field key and its display name together, and only when both lists
     * are non-empty.
     */
    private void closedCallBackDataRange(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            List<String> refProps = (List<String>) returnMap.get("RefProps");
            List<String> refPropNames = (List<String>) returnMap.get("RefPropNames");

            if (CollectionUtils.isNotEmpty(refPropNames) && CollectionUtils.isNotEmpty(refProps)) {
                this.getModel().setValue(DATARANGE_FIELD, refProps.get(0));
                this.getModel().setValue(DATARANGE_DESC, refPropNames.get(0));
            }
        }
    }

    private void visibleChange() {
        // Hides every listed type-specific field and panel first, then shows only the set for the
        // current type, so switching types does not leave the previous type's listed fields
        // visible.
        this.getView().setVisible(false, FIELD_APP, FIELD_MODEL, FIELD_DATAMODEL, FIELD_BIZ_MODEL,
                FIELD_DIMENSION, FIELD_ENTITYOBJECT,
                FIELD_ASSISTANTDATA, FIELD_REFFIELD,
                FIELD_ENUMVALUE);
        this.getView().setVisible(false, "advconap", "advconap1", "advconap2");
        DataModelRefTypeEnum refType =
                DataModelRefTypeEnum.getEnumByName(D.s(this.getModel().getValue(FIELD_REFTYPE)));
        if (refType != null) {
            switch (refType) {
                case Entityobject:
                    this.getView().setVisible(true, FIELD_ENTITYOBJECT,
                            FIELD_REFFIELD, "advconap2");
                    break;
                case Assistantdata:
                    this.getView().setVisible(true, FIELD_ASSISTANTDATA,
                            FIELD_REFFIELD, "advconap2");
                    break;
                case Enum:
                    this.getView().setVisible(true, FIELD_ENUMVALUE, "advconap1");
                    break;
                // Dimension references add the data model picker only for EMR and the business
                // model picker only for apps where isBgmd holds, matching how
                // fieldDataModelChanged finds the business model number.
                case EpmDimension:
                    this.getView().setVisible(true, FIELD_APP, FIELD_MODEL,
                            FIELD_DIMENSION);
                    String app = D.s(this.getModel().getValue(FIELD_APP));
                    if (AppTypeEnum.EMR.getAppNum().equals(app)) {
                        this.getView().setVisible(true, FIELD_DATAMODEL);
                    } else if (EPDMETLTaskHelper.isBgmd(app)) {
                        this.getView().setVisible(true, FIELD_BIZ_MODEL);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // A failed operation stops here; a missing result is treated as success.
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null) {
            if (!operationResult.isSuccess()) {
                return;
            }
        }

        String oprKey = args.getOperateKey();
        // Only the ok operation builds and returns the reference.
        if (oprKey.equals("ok")) {
            this.afterDoOperationOk();
        }
    }

    private void afterDoOperationOk() {
        // When no reference can be built, as for an unknown type, nothing is returned and the form
        // stays open; a validation exception from selRefDBBO also propagates before the form is
        // closed.
        EtlParamRefBO etlParamRefBO = this.selRefBO();
        if (etlParamRefBO != null) {
            String jsonData = JSONUtils.toString(etlParamRefBO);
            // Data is handed to the parent before closing so the parent's close callback receives
            // the JSON.
            this.getView().returnDataToParent(jsonData);
            this.getView().close();
        }
    }

    private EtlParamRefBO selRefBO() {
        // The raw type string is copied onto whichever object is built, so initData can dispatch
        // on it when the JSON comes back.
        String refType = D.s(this.getModel().getValue(FIELD_REFTYPE));
        DataModelRefTypeEnum refTypeEnum = DataModelRefTypeEnum.getEnumByName(refType);
        EtlParamRefBO refBO = null;
        if (refTypeEnum != null) {
            switch (refTypeEnum) {
                case Entityobject:
                    refBO = this.selRefDBBO(false);
                    break;
                case Assistantdata:
                    refBO = this.selRefDBBO(true);
                    break;
                case Enum:
                    refBO = this.selRefEnumBO();
                    break;
                case EpmDimension:
                    refBO = this.selRefDimBO();
                    break;
                default:
                    break;
            }
        }
        if (refBO != null) {
            refBO.setRefType(refType);
        }
        return refBO;
    }

    /**
     * model_id, datamodel_id and bizmodel_id read the id parts of the three basedata fields.
     */
    private EtlParamRefBO selRefDimBO() {
        EtlParamRefDimBO dimBO = new EtlParamRefDimBO();
        dimBO.setApp(D.s(this.getModel().getValue(FIELD_APP)));
        dimBO.setModel((Long) this.getModel().getValue("model_id"));
        dimBO.setDataModel((Long) this.getModel().getValue("datamodel_id"));
        dimBO.setBizModel((Long) this.getModel().getValue("bizmodel_id"));
        dimBO.setValue(D.s(this.getModel().getValue(FIELD_DIMENSION)));
        // Name and number come from the page cache filled when the dimension list was loaded; on a
        // cache miss they stay unset while the value still holds the dimension number.
        String dimData = this.getPageCache().get(DIMENSION_ENTRYENTITY + dimBO.getValue());
        HashMap dimMap = JSONUtils.parse(dimData, HashMap.class);
        if (dimMap != null) {
            dimBO.setName((String) dimMap.get("name"));
            dimBO.setNumber((String) dimMap.get("number"));
        }
        return dimBO;
    }

    private EtlParamRefBO selRefEnumBO() {
        EtlParamRefEnumPO enumBO = new EtlParamRefEnumPO();
        enumBO.setName(D.s(this.getModel().getValue(FIELD_ENUMVALUE)));
        // Every enum entry row is copied in order.
        List<EnumRange> enumRangeList = new ArrayList<>(10);
        enumBO.setEnumRangeList(enumRangeList);
        for (DynamicObject row : this.getModel().getEntryEntity(ENUM_ENTRYENTITY)) {
            EnumRange enumRange = new EnumRange();
            enumRange.setEnumNumber(row.getString(ENUM_NUMBER));
            enumRange.setEnumName(row.getString(ENUM_NAME));
            enumRangeList.add(enumRange);
        }
        // The id of the object returned by DataModelRefHelper.setEnumRefValue becomes the
        // reference value.
        DynamicObject enumObj = DataModelRefHelper.setEnumRefValue(this.getModel(), FIELD_ENUM);
        enumBO.setValue(enumObj.getString("id"));

        return enumBO;
    }

    /**
     * isRef true means assistant data, false an entity object; the chosen object's id, name and,
     * for basedata types, the value of its number property fill the reference.
     */
    private EtlParamRefBO selRefDBBO(boolean isRef) {
        String fieldKey = isRef ? FIELD_ASSISTANTDATA : FIELD_ENTITYOBJECT;
        EtlParamRefBDBO bdbo = new EtlParamRefBDBO();
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue(fieldKey);
        if (entityObj != null) {
            bdbo.setValue(entityObj.getString("id"));
            bdbo.setName(entityObj.getString("name"));

            DynamicObjectType dynamicObjectType = entityObj.getDynamicObjectType();
            if (dynamicObjectType instanceof BasedataEntityType) {
                String numberProperty = ((BasedataEntityType) dynamicObjectType).getNumberProperty();
                String number = entityObj.getString(numberProperty);
                bdbo.setNumber(number);
            }
        }
        bdbo.setRefField(D.s(this.getModel().getValue(FIELD_REFFIELD)));
        // Field data types are looked up on the fixed assistant data detail entity or, for entity
        // objects, on the entity whose key is the value just stored.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(
                isRef ? "bos_assistantdata_detail" : bdbo.getValue());
        List<DataRange> dataRangeList = new ArrayList<>(10);
        bdbo.setDataRangeList(dataRangeList);
        // Row numbers start at 1 so messages match what the user sees; e.g. an empty value with an
        // equals comparison on the third row reports row 3.
        int rowIndex = 1;
        for (DynamicObject row : this.getModel().getEntryEntity(DATARANGE_ENTRYENTITY)) {
            DataRange dataRange = new DataRange();
            dataRange.setRangeField(row.getString(DATARANGE_FIELD));
            dataRange.setRangeCompare(row.getString(DATARANGE_COMPARE));
            CompareTypeEnum compareTypeEnum = CompareTypeEnum.get(dataRange.getRangeCompare());
            String dataType =
                    DataModelServiceHelper.get().getFiledDataType(dataEntityType, dataRange.getRangeField());
            // Each row's comparison is checked against the data type of its field, with the
            // 1-based row number passed along.
            QueryDesignerControlHelper.validityFilterCompare(rowIndex, dataRange.getRangeField(),
                    compareTypeEnum.getName(), dataType);
            dataRange.setRangeDesc(row.getString(DATARANGE_DESC));
            dataRange.setRangeValue(row.getString(DATARANGE_DATAVALUE));

            // Only IS_NULL and IS_NOT_NULL may leave the value empty; any other comparison throws,
            // which aborts building the whole reference.
            if (StringUtils.isEmpty(dataRange.getRangeValue())) {
                if (compareTypeEnum != CompareTypeEnum.IS_NULL
                        && compareTypeEnum != CompareTypeEnum.IS_NOT_NULL) {
                    throw new KDBizException(ResManager.loadKDString("请填写第%s行的比较值。",
                            "EtlTaskParamRefFormPlugin_9", "epm-epml-formplugin", rowIndex));
                }
            }

            dataRangeList.add(dataRange);
            rowIndex++;
        }


        return bdbo;
    }
}
