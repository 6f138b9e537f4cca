/*
 * Static helpers that a form plugin calls while an ETL task form is built and whenever one of its
 * F7 (basedata picker) fields opens. Each picker helper reads current values from the IDataModel,
 * such as app, model, source type, link or the selected mapping row, and adds QFilters so the
 * picker list shows only matching records. initEntityType instead rebinds three basedata fields on
 * a copy of the entity type before the form uses it. memberMapF7Select runs a chain of steps: find
 * the selected mapping row, limit by source range, then by target field and target model, then
 * register a close callback. An earlier step can stop the chain by cancelling the picker or by
 * adding a filter that matches nothing. No state is kept between calls.
 */
package kd.epm.epdm.formplugin.etl.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EtlTaskFormUtil {

  private EtlTaskFormUtil() {}

  public static void initEntityType(GetEntityTypeEventArgs e) {
        MainEntityType entityType;
        try {
            // The helper calls below change the clone, not the entity type returned by
            // getOriginalEntityType; the change takes effect only through setNewEntityType. A
            // clone failure is rethrown as an unchecked exception.
            entityType = (MainEntityType) e.getOriginalEntityType().clone();
            DIMemberMapHelper.get().setBizmodelBasedata(entityType, "bizmodelsrc_basedata");
            DIMemberMapHelper.get().setBizmodelBasedata(entityType, "bizmodeltar_basedata");
            DIMemberMapHelper.get().setExtmodelBasedata(entityType, "extmodeltar_basedata");
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

  public static void modelF7Select(IFormView view, IDataModel model, BeforeF7SelectEvent event,
                                             String fieldName) {
        ModelF7ParamContext ctx = new ModelF7ParamContext();
        // The field "modelsrc" reads its app from appsrc, and any other field name, such as
        // "modeltar", reads apptar. When that value is empty, the app id of the form's own show
        // parameter is used instead.
        String app = "modelsrc".equals(fieldName) ? D.s(model.getValue("appsrc")) : D.s(model.getValue("apptar"));
        if (StringUtils.isNotEmpty(app)) {
            ctx.setSrcAppNum(app);
        } else {
            ctx.setSrcAppNum(view.getFormShowParameter().getAppId());
        }
        // The effective app list is looked up for the context's source app type after the app
        // number above has been set. The same context is serialized into "f7params" so the opened
        // list receives the parameters that built its filter.
        ctx.setQueryAppTypes(
                Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
        event.addCustomQFilter(ctx.genQFilter());
        event.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));
    }

  public static void bizModelSrcF7Select(IFormView view, IDataModel model, BeforeF7SelectEvent event) {
        // When checkModelsrc returns false, no filter is added and the method returns. Otherwise
        // the picker is limited to records whose model equals the chosen source model's primary
        // key, which is cast to Long.
        if (!EPDMETLTaskHelper.checkModelsrc(view, event)) {
            return;
        }
        DynamicObject modelsrc = (DynamicObject) model.getValue("modelsrc");
        event.addCustomQFilter(new QFilter("model", "=", (Long) modelsrc.getPkValue()));

    }

  public static void bizModelTarF7Select(IFormView view, IDataModel model, BeforeF7SelectEvent event) {
        // Same check as for the source side, but against the "modeltar" field, and the filter uses
        // the target model's key.
        if (!EPDMETLTaskHelper.checkModelsrc(view, event, "modeltar")) {
            return;
        }
        DynamicObject modeltar = (DynamicObject) model.getValue("modeltar");
        event.addCustomQFilter(new QFilter("model", "=", (Long) modeltar.getPkValue()));
    }

  public static void linkSrcF7Select(IDataModel model, BeforeF7SelectEvent event) {
        // The opened list always receives source_app "epm" as a custom parameter. Only
        // multi-dataset sources add the filter database_type = "KD_OLAP".
        event.getFormShowParameter().setCustomParam("source_app", "epm");
        if (EPDMETLTaskHelper.isMultiDsSrc(model)) {
            event.getCustomQFilters().add(new QFilter("database_type", "=", "KD_OLAP"));
        }
    }

  public static void dataModelSrcF7Select(IDataModel iDataModel, BeforeF7SelectEvent beforeF7SelectEvent) {
    // The filters add up: source_app = "epm" always applies, plus at most one branch below.
    // "table" is tested before the multi-dataset check, so a table source never reaches it. A
    // source type that matches no branch keeps only the source_app filter.
    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("source_app", "=", "epm"));
    // 根据table源类型和其他源类型分别过滤
    if ("table".equals(EPDMETLTaskHelper.getSrc(iDataModel))) {
      beforeF7SelectEvent.getCustomQFilters().add(new QFilter("type", "in",
          new String[] {ResourceTypeEnum.DataTable.getNumber(), ResourceTypeEnum.DataView.getNumber()}));
    } else if (EPDMETLTaskHelper.isMultiDsSrc(iDataModel)) {
      // Multi-dataset sources use the other-data-center filter when srcIsOtherDataCenter holds.
      // Otherwise they use a model filter built from appsrc and modelsrc_id.
      if (EPDMETLTaskHelper.srcIsOtherDataCenter(iDataModel)) {
        beforeF7SelectEvent.getCustomQFilters().add(EPDMETLTaskHelper.getDataModelQFilterOtherCenter(iDataModel));
      } else {
        beforeF7SelectEvent.getCustomQFilters()
            .add(EPDMETLTaskHelper.getModelQFilter(iDataModel, "appsrc", "modelsrc_id"));
      }
    } else if ("entity".equals(EPDMETLTaskHelper.getSrc(iDataModel))) {
      beforeF7SelectEvent.getCustomQFilters().add(
          new QFilter("type", "=", ResourceTypeEnum.DataEntity.getNumber()));
    }
  }

  public static void dataModelTarF7Select(IFormView formView, IDataModel iDataModel,
      BeforeF7SelectEvent beforeF7SelectEvent) {
    DynamicObject linkTar = (DynamicObject) iDataModel.getValue("linktar");
    // Without a target link, datamodetar is cleared, a tip is shown and the picker is cancelled
    // before any filter is added.
    if (linkTar == null) {
      formView.showTipNotification(ResManager.loadKDString("请先选择连接配置。","EtlTaskFormPlugin_24" ,"epm-epml-formplugin" ));
      iDataModel.setValue("datamodetar", null);
      beforeF7SelectEvent.setCancel(true);
      return;
    }
    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("source_app", "=", "epm"));
    // A ClickHouse link allows data entities and data tables. A multi-dataset target filters by
    // apptar and modeltar_id. Every other target allows data tables only.
    if (EPDMConstant.isClickHouse(linkTar)) {
      beforeF7SelectEvent.getCustomQFilters().add(
          new QFilter("type", "in", 
              new String[]{ResourceTypeEnum.DataEntity.getNumber(), ResourceTypeEnum.DataTable.getNumber()}));
    } else if (EPDMETLTaskHelper.isMultiDsTarget(iDataModel)) {
      beforeF7SelectEvent.getCustomQFilters()
          .add(EPDMETLTaskHelper.getModelQFilter(iDataModel, "apptar", "modeltar_id"));
    } else {
      beforeF7SelectEvent.getCustomQFilters()
          .add(new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber()));
    }

  }

  public static void memberMapF7Select(AbstractFormPlugin form, IFormView formView, IDataModel iDataModel,
      BeforeF7SelectEvent event, String callBack) {
    // The event's show parameter is cast to ListShowParameter, so this helper is meant only for
    // list pickers.
    ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
    ListFilterParameter filterParam = parameter.getListFilterParameter();

    // A null result means the picker was cancelled (empty source field) or will open empty (no
    // selected row), so no further filter or callback is added.
    DynamicObject mapping = getSelectedMappingRow(form, formView, iDataModel, event, filterParam);

    if (mapping == null) {
      return;
    }

    // A false result means no range matched and an always-false filter was added. The close
    // callback is registered only when every step passes.
    if (!addSrcRangeFilter(formView, iDataModel, event, filterParam, mapping)) {
      return;
    }

    addTarFieldFilter(iDataModel, filterParam, mapping);
    addTarModelFilter(iDataModel, filterParam);

    parameter.setCloseCallBack(new CloseCallBack(form, callBack));
  }

  private static DynamicObject getSelectedMappingRow(AbstractFormPlugin form, IFormView formView,
      IDataModel iDataModel, BeforeF7SelectEvent event, ListFilterParameter filterParam) {

    String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(iDataModel);
    String srcColumnName = EtlMappingHelper.getTarMappingField(iDataModel, "src_column");

    int row = IDataModelUtils.getEntryRowIndex(form, mappingEntriesName);
    // A negative index means no mapping row is selected. The filter "1 = 0" can never match, so
    // the list opens empty instead of unfiltered.
    if (row < 0) {
      filterParam.getQFilters().add(new QFilter("1", "=", 0));
      return null;
    }

    DynamicObject mapping = iDataModel.getEntryRowEntity(mappingEntriesName, row);
    // A selected row with no source column cancels the picker and shows a tip.
    if (StringUtils.isEmpty(mapping.getString(srcColumnName))) {
      event.setCancel(true);
      formView.showTipNotification(ResManager.loadKDString("请选择源字段。", "EtlTaskFormPlugin_34", "epm-epml-formplugin"));
      return null;
    }

    return mapping;
  }

  private static boolean addSrcRangeFilter(IFormView formView, IDataModel iDataModel, BeforeF7SelectEvent event,
      ListFilterParameter filterParam, DynamicObject mapping) {

    String srcColumnName = EtlMappingHelper.getTarMappingField(iDataModel, "src_column");
    String srcField = mapping.getString(srcColumnName);

    // Only a comma-joined source value is checked against ranges. A single column such as "acct"
    // returns true with no filter, so this step then leaves all member maps allowed.
    if (!srcField.contains(",")) {
      return true;
    }

    // Matches range rows whose srcfields equals the value as is or with ",$metric$" appended; for
    // example, "a,b" matches "a,b" and "a,b,$metric$".
    QFilter srcFieldFilter = new QFilter("srcfields", "in", Lists.newArrayList(srcField, srcField + ",$metric$"));
    // "1 = 1" is always true and acts as the seed that the and/or clauses below extend.
    QFilter srcModelFilter = new QFilter("1", "=", 1);

    // Multi-dataset sources restrict by source model and, when isBgmd holds for appsrc, also by
    // business model. Other sources restrict by datamodesrc.
    if (EPDMETLTaskHelper.isMultiDsSrc(iDataModel)) {
      EPDMETLTaskHelper.checkModelsrc(formView, event);
      srcModelFilter.and("model", "=", IDataModelUtils.getModelValue("modelsrc", iDataModel, "id"));

      if (EPDMETLTaskHelper.isBgmd(iDataModel, "appsrc")) {
        EPDMETLTaskHelper.checkbizmodelsrcBasedata(formView, event);

        srcModelFilter.and("bizmodel", "=",
            IDataModelUtils.getModelValue("bizmodelsrc_basedata", iDataModel, "id"));
      }
    } else {
      srcModelFilter.and("srcmodel.id", "=",
          IDataModelUtils.getModelValue("datamodesrc", iDataModel, "id"));
    }

    // With a changed middle view, the source field is matched again through the middle mapping,
    // and both filters gain an OR branch. Range rows tied to datamodelmid therefore match as well.
    if (EtlMappingHelper.isChangeMidView(iDataModel)) {
      String srcNew = EtlMappingHelper.matchSrcFieldFromMidMapping(iDataModel, srcField);
      srcFieldFilter.or("srcfields", "in", Lists.newArrayList(srcNew, srcNew + ",$metric$"));

      srcModelFilter.or("srcmodel.id", "=",
          IDataModelUtils.getModelValue("datamodelmid", iDataModel, "id"));
    }

    // Collects the membermap ids of matching epdm_disrcrange rows. An empty list adds the
    // always-false filter and stops the chain; otherwise the picker shows only those ids.
    List<Long> ids = QueryServiceHelper.query("epdm_disrcrange", "membermap.id",
            new QFilter[] {srcFieldFilter, srcModelFilter })
        .stream()
        .map(obj -> obj.getLong("membermap.id"))
        .collect(Collectors.toList());

    if (CollectionUtils.isEmpty(ids)) {
      filterParam.getQFilters().add(new QFilter("1", "=", 0));
      return false;
    }

    filterParam.getQFilters().add(new QFilter("id", "in", ids));
    return true;
  }

  private static void addTarFieldFilter(IDataModel iDataModel, ListFilterParameter filterParam, DynamicObject mapping) {
    String tarColumnName = EtlMappingHelper.getTarMappingField(iDataModel, "tar_column");
    String tarField = mapping.getString(tarColumnName);

    // An empty target column adds no filter, so member maps for any target field stay listed.
    if (StringUtils.isNotEmpty(tarField)) {
      filterParam.getQFilters().add(new QFilter("tarfields", "=", tarField));
    }
  }

  private static void addTarModelFilter(IDataModel iDataModel, ListFilterParameter filterParam) {
    // For multi-dataset or entries targets, an EMR app filters by datamodetar only when its id is
    // positive, a CM app filters by modeltar, and any other app adds nothing. All other targets
    // always filter by tarmodel.id, which is 0 when datamodetar is empty.
    if (EPDMETLTaskHelper.isMultiDsTarget(iDataModel) || EPDMETLTaskHelper.isEntriesTarget(iDataModel)) {

      String app = D.s(iDataModel.getValue("apptar"));
      if (AppTypeEnum.EMR.getAppNum().equals(app)) {

        DynamicObject dataModelTar = (DynamicObject) iDataModel.getValue("datamodetar");
        long tarId = dataModelTar != null ? D.l(dataModelTar.get("id")) : 0;
        if (tarId > 0) {
          filterParam.getQFilters().add(new QFilter("tarmodel.id", "=", tarId));
        }

      } else if (AppTypeEnum.CM.getAppNum().equals(app)) {

        filterParam.getQFilters()
            .add(new QFilter("model.id", "=", IDataModelUtils.getModelValue("modeltar", iDataModel, "id")));
      }
    } else {
      DynamicObject dataModelTar = (DynamicObject) iDataModel.getValue("datamodetar");
      long tarId = dataModelTar != null ? D.l(dataModelTar.get("id")) : 0;
      filterParam.getQFilters().add(new QFilter("tarmodel.id", "=", tarId));
    }
  }
}
