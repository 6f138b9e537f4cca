/*
 * Drives the ETL task header form. It lets a user create, edit or copy a record in epdm_etl_task,
 * pick a source and a target type by clicking styled panels, and then save. When the custom
 * parameter id is present, beforeBindData loads that record into the model. Panel clicks go
 * through selectTypeItem, which writes sourcetype or tartype and restyles the panels.
 * beforeDoOperation checks the number for new or copied tasks. After a successful save or
 * quick_start operation, save writes the record, data may be returned to the parent, and the view
 * closes. The custom params id, iscopy, ischecklist, actType and datamodetar steer every branch.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epdm.common.enums.ETLSourceTypeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;

public class EtlTaskBaseFormPlugin extends AbstractFormPlugin {

    /**
     * Comma list used in two ways: as the select fields of queries and, split on commas, as the
     * names copied between a record and the form model. Any name added here must exist in both the
     * entity and the model.
     */
    public static String selFields =
            "id,number,name,sourcetype,tartype,status,remark,creater";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单据类型点击事件
        for (ETLTargetTypeEnum type : ETLTargetTypeEnum.values()) {
            // Each panel's control key is the enum's form sign, so click later receives that key
            // and hands it to selectTypeItem.
            this.addClickListeners(type.getFormSign());
        }
        for (ETLSourceTypeEnum type : ETLSourceTypeEnum.values()) {
            this.addClickListeners(type.getFormSign());
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        // A present id means edit or copy mode; when it is absent the form is a new task and
        // nothing is loaded here.
        if (null != this.getView().getFormShowParameter().getCustomParam("id")) {
            // 修改 || 复制状态
            final Object id = this.getView().getFormShowParameter().getCustomParam("id");
            final QFilter filter = new QFilter("id", "=", id);
            final DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_task", EtlTaskBaseFormPlugin.selFields,
                    new QFilter[] { filter });
            final Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
            if (null != update) {
                // 基础属性赋值
                final String[] cols = EtlTaskBaseFormPlugin.selFields.split(",");
                // Every field in selFields is copied into the model, id included. In copy mode the
                // model therefore holds the source task's id, and save relies on that to load the
                // record it copies from.
                for (final String col : cols) {
                    this.getModel().setValue(col, update.get(col));
                }
                // 复制
                if (null != isCopy && isCopy) {
                    // For example, number T001 becomes T001_copy. beforeDoOperation still checks
                    // this number for uniqueness, because iscopy is true.
                    this.getModel().setValue("number", update.get("number") + "_copy");
                    this.getView().setVisible(false, new String[] { "quick_start" });
                }
                // Once an existing record is shown, in edit or copy mode, the type panels can no
                // longer be clicked, so the types keep the loaded values.
                lockTypePanels();

                // 来源类型与目标类型
                final String sourceTypeVal = update.getString("sourcetype");
                final String tartTypeVal = update.getString("tartype");
                // Passing isKey false turns the stored type number into its panel key.
                // selectTypeItem then focuses that panel and writes the same number back to the
                // model.
                this.selectTypeItem(this.getTypeValOrKey(sourceTypeVal, true, false));
                this.selectTypeItem(this.getTypeValOrKey(tartTypeVal, false, false));
            }
            // The number is disabled for edit whether or not the record was found, since this
            // check sits outside the null check on the loaded row.
            if (null == isCopy || !isCopy) {
                this.getView().setEnable(Boolean.valueOf(false), new String[] { "number" });
            }
        }
    }

    /**
     * 锁定单据类型面板
     */
    private void lockTypePanels() {
        for (ETLTargetTypeEnum typeEnum : ETLTargetTypeEnum.values()) {
            // Each panel is made non-clickable and has its shadow removed through a metadata
            // update.
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("clickable", false);
            paramMap.put("shadow", false);
            getView().updateControlMetadata(typeEnum.getFormSign(), paramMap);
        }
        for (ETLSourceTypeEnum typeEnum : ETLSourceTypeEnum.values()) {
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("clickable", false);
            paramMap.put("shadow", false);
            getView().updateControlMetadata(typeEnum.getFormSign(), paramMap);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final Boolean ischecklist =
                (Boolean) this.getView().getFormShowParameter().getCustomParam("ischecklist");
        // A checklist task always gets target type other, with the field disabled, before the user
        // can change it.
        if (null != ischecklist && ischecklist) {
            // 清单任务：目标类型固定为其他且不可修改
            this.getModel().setValue("tartype", "other");
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "tartype" });
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 校验编码重复
        final long id = D.l(this.getModel().getValue("id"));
        final Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        // Only new or copied tasks are checked. An edit never writes the number, because save
        // skips that column.
        if (id < 1L || Objects.equals(Boolean.valueOf(true), isCopy)) {
            // 新建或复制
            final String number = D.s(this.getModel().getValue("number"));
            // An empty number is let through here; save then shows the empty-number error and
            // returns null.
            if (StringUtils.isEmpty(number)) {
                return;
            }
            if (!this.validityNumber(number)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A null result counts as success, so only an explicit failure stops the follow-up.
        if (null != result && !result.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // 保存并关闭
            this.doSaveAndClose();
        } else if ("quick_start".equals(operateKey)) {
            // 保存并快速开始
            this.handleQuickStart();
        }
    }

    private void doSaveAndClose() {
        // save returns null only when the number is empty; in that case the view stays open with
        // the error shown.
        final Object id = this.save();
        if (id == null) {
            return;
        }
        returnDataToParentIfNeeded(id);
        this.getView().close();
    }

    private void handleQuickStart() {
        String sourceType = D.s(this.getModel().getValue("sourcetype"));
        String tarType = D.s(this.getModel().getValue("tartype"));
        //保存数据
        final Object id = this.save();
        if (id == null) {
            return;
        }
        if (isQuickStartSupported(sourceType, tarType)) {
            // With actType new, the parent also gets nextFormId epdm_etl_quick_start and the task
            // fields. For any other actType the view just closes without returning data.
            final String actType = (String) this.getView().getFormShowParameter().getCustomParam("actType");
            if ("new".equals(actType)) {
                Map<String, Object> data = new HashMap<>(16);
                data.put("number", D.s(this.getModel().getValue("number")));
                data.put("id", id);
                data.put("copyId", this.getView().getFormShowParameter().getCustomParam("id"));
                data.put("nextFormId", "epdm_etl_quick_start");
                data.put("name", D.s(this.getModel().getValue("name")));
                data.put("remark", D.s(this.getModel().getValue("remark")));
                data.put("sourcetype", sourceType);
                data.put("tartype", tarType);
                this.getView().returnDataToParent(data);
            }
            this.getView().close();
        } else {
            // 不支持快速开始，按普通保存处理
            returnDataToParentIfNeeded(id);
            this.getView().close();
        }
    }

    /**
     * 判断是否支持快速开始
     */
    private boolean isQuickStartSupported(String sourceType, String tarType) {
        // For example, source TABLE with target OTHER returns true. A source other than TABLE or
        // MULTIDS returns false, and handleQuickStart falls back to a plain save-and-close.
        boolean validSource = ETLSourceTypeEnum.TABLE.getNumber().equals(sourceType)
                || ETLSourceTypeEnum.MULTIDS.getNumber().equals(sourceType);
        boolean validTarget = ETLTargetTypeEnum.MULTIDS.getNumber().equals(tarType)
                || ETLTargetTypeEnum.OTHER.getNumber().equals(tarType)
                || ETLTargetTypeEnum.BCMEXT.getNumber().equals(tarType);
        return validSource && validTarget;
    }

    private void returnDataToParentIfNeeded(Object id) {
        final String actType = (String) this.getView().getFormShowParameter().getCustomParam("actType");
        // Only a form opened with actType new returns data. copyId is the id custom param, which
        // is null for a brand-new task.
        if ("new".equals(actType)) {
            final String number = (String) this.getModel().getValue("number");
            Map<String, Object> data = new HashMap<>(16);
            data.put("number", number);
            data.put("id", id);
            data.put("copyId", this.getView().getFormShowParameter().getCustomParam("id"));
            this.getView().returnDataToParent(data);
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        // Every click this plugin receives is cast to Control and its key passed on.
        // selectTypeItem ignores keys that are not type panels.
        final String key = ((Control) source).getKey();
        this.selectTypeItem(key);
    }

    private Long save() {
        final String number = D.s(this.getModel().getValue("number"));
        if (StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("任务编码不能为空。", "EtlTaskBaseFormPlugin_1", "epm-epml-formplugin", new Object[0]));
            return null;
        }
        long id = D.l(this.getModel().getValue("id"));
        // The record is loaded only to confirm it exists. A missing record resets id to 0, which
        // sends the flow down the insert path.
        DynamicObject update = BusinessDataServiceHelper.loadSingle("epdm_etl_task", "id",
                new QFilter[] { new QFilter("id", "=", Long.valueOf(id)) });
        if (null == update) {
            id = 0;
        } else {
            id = D.l(update.get("id"));
        }

        final Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        final String[] cols = EtlTaskBaseFormPlugin.selFields.split(",");
        // The update path needs an existing record and no copy flag. Every other case creates a
        // new record.
        if (id > 0 && !Objects.equals(Boolean.valueOf(true), isCopy)) {
            // 修改
            update = BusinessDataServiceHelper.loadSingle((Object) id, "epdm_etl_task",
                    EtlTaskBaseFormPlugin.selFields);
            for (final String col : cols) {
                if (!"number".equals(col)) {
                    // 编码不支持修改
                    update.set(col, this.getModel().getValue(col));
                }
            }
            // 更新状态
            update.set("status", ETLStatusEnum.ToBeDeployed.getNumber());
        } else {

            // 新增 复制
            final DynamicObject base = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
            // For a copy, the full source record, found by the source id still in the model, is
            // copied into the new object first. Fields outside selFields carry over this way.
            // Setting Draft in the model before the loop below makes the loop write Draft into the
            // copy.
            if (Objects.equals(Boolean.valueOf(true), isCopy)) {
                final DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(id, "epdm_etl_task");
                // 拷贝值
                DynamicObjectUtils.copy(fromObj, base);
                // 拷贝 设置未发布
                this.getModel().setValue("status", ETLStatusEnum.Draft.getNumber());
            }

            for (final String col : cols) {
                // id is skipped, so the model's id, which is the source task's id in copy mode, is
                // never written into the new record.
                if (!"id".equals(col)) {
                    base.set(col, this.getModel().getValue(col));
                }
            }
            Boolean ischecklist =
                    (Boolean) this.getView().getFormShowParameter().getCustomParam("ischecklist");
            final Long datamodetar = (Long) this.getView().getFormShowParameter().getCustomParam("datamodetar");

            // datamodetar is stored only for a checklist task whose parameter is not null.
            if (null != ischecklist && ischecklist && IDUtils.isNotNull(datamodetar)) {
                base.set("datamodetar", datamodetar);
            }
            base.set("usable", ETLStatusEnum.Enabled.getNumber());
            SaveServiceHelper.save(new DynamicObject[] { base });
            // 拷贝清洗数据配置
            Long copyId = base.getLong("id");
            copyCleanDataConfig(id, copyId);
            return copyId;
        }
        SaveServiceHelper.save(new DynamicObject[] { update });
        return id;
    }

    private void copyCleanDataConfig(Long sourceTaskId, Long copyTaskId) {
        //若是复制操作，需要拷贝原任务的数据清洗配置
        DynamicObjectCollection sourceConfigs = QueryServiceHelper.query("epdm_cleardataconfig",
                "dimmemberid,dimtype,membernumber,scope,collecttask,scopetype",
                new QFilter("collecttask", "=", sourceTaskId).toArray());
        // When the source task has no configs, nothing is saved.
        if (sourceConfigs.size() > 0) {
            List<DynamicObject> copyConfigs = new ArrayList<>(sourceConfigs.size());
            for (DynamicObject config : sourceConfigs) {
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("epdm_cleardataconfig");
                // Each query row is copied into a fresh epdm_cleardataconfig object. collecttask
                // is then pointed at the new task, so the source's configs stay unchanged.
                DynamicObjectUtils.copy(config, copy);
                //关联到新任务
                copy.set("collecttask", copyTaskId);
                copyConfigs.add(copy);
            }
            // The one-element array passed to toArray is replaced by a full-sized one when the
            // list holds more items.
            SaveServiceHelper.save(copyConfigs.toArray(new DynamicObject[1]));
        }
    }

    private boolean validityNumber(final String number) {
        final QFilter filter = new QFilter("number", "=", number);
        final DynamicObject base =
                QueryServiceHelper.queryOne("epdm_etl_task", EtlTaskBaseFormPlugin.selFields, new QFilter[] { filter });
        // A row with the same number is rejected first. Only then is the format rule in
        // NumberRuleUtils checked, and it shows its own tip message.
        if (null != base && number.equals(base.getString("number"))) {
            this.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("任务编码%s已经存在。", "EtlTaskBaseFormPlugin_2",
                            "epm-epml-formplugin", new Object[0]), number));
            return false;
        }
        if (!NumberRuleUtils.checkNumber(number)) {
            this.getView().showTipNotification(NumberRuleUtils.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 数据源选择
     *
     * @param itemKey
     */
    public void selectTypeItem(final String itemKey) {
        // Keys starting with s_ are source panels and those starting with t_ are target panels.
        // Any other clicked control returns here without effect.
        if (itemKey == null || (!itemKey.startsWith("s_") && !itemKey.startsWith("t_"))) {
            return;
        }

        final boolean isSource = itemKey.startsWith("s_");
        final String typeKey = isSource ? "sourcetype" : "tartype";
        final String preType = (String) this.getModel().getValue(typeKey);
        final String newTypeVal = this.getTypeValOrKey(itemKey, isSource, true);
        // The previous panel is unfocused only when the value changes. On a first selection
        // preType is null, so only the new panel is styled.
        if (preType != null && !preType.equals(newTypeVal)) {
            // 原类型项取消聚焦
            final String preKey = this.getTypeValOrKey(preType, isSource, false);
            this.focusTypeItem(preKey, false);
        }
        // 新类型项聚焦
        this.focusTypeItem(itemKey, true);
        // The model is written after styling. When the key has no matching enum, newTypeVal is
        // null and the field is cleared.
        this.getModel().setValue(typeKey, newTypeVal);
    }

    /**
     * With isKey true, a panel key is mapped to the type number stored on the task; with isKey
     * false, a number is mapped back to its panel key. If no enum value matches, it returns null.
     */
    private String getTypeValOrKey(final String paramVal, final boolean isSource, final boolean isKey) {
        String value = null;
        if (isSource) {
            ETLSourceTypeEnum type;
            if (isKey) {
                type = ETLSourceTypeEnum.getTypeEnumByFormSign(paramVal);
            } else {
                type = ETLSourceTypeEnum.getTypeEnumByNumber(paramVal);
            }
            if (type != null) {
                value = isKey ? type.getNumber() : type.getFormSign();
            }
        } else {
            ETLTargetTypeEnum type;
            if (isKey) {
                type = ETLTargetTypeEnum.getTypeEnumByFormSign(paramVal);
            } else {
                type = ETLTargetTypeEnum.getTypeEnumByNumber(paramVal);
            }
            if (type != null) {
                value = isKey ? type.getNumber() : type.getFormSign();
            }
        }
        return value;
    }

    /**
     * 类型项聚焦样式
     *
     * @param itemKey
     * @param focus
     */
    private void focusTypeItem(final String itemKey, final boolean focus) {
        // The border and padding pairs keep the box the same size. Focused, it is 2px border plus
        // 4px or 9px padding, that is 6px and 11px. Unfocused, it is 1px plus 5px or 10px, which
        // gives the same totals.
        final String itemBackColor = focus ? "#e6f7f9" : "#ffffff";
        final String foreColor = focus ? "themeColor" : "";
        final String borderStr = focus ? "2px solid #5797ff" : "1px solid #d9d9d9";
        final String paddingStrTB = focus ? "4px" : "5px";
        final String paddingStrLR = focus ? "9px" : "10px";
        final Map<String, Object> pramaValMap = new HashMap<>();
        pramaValMap.put("bc", itemBackColor);
        pramaValMap.put("fc", foreColor);
        final Map<String, Object> styleMap = new HashMap<>(16);
        final Map<String, String> borderMap = new HashMap<>(16);
        borderMap.put("b", borderStr);
        borderMap.put("r", borderStr);
        borderMap.put("t", borderStr);
        borderMap.put("l", borderStr);
        styleMap.put("b", borderMap);
        final Map<String, String> paddingMap = new HashMap<>(16);
        paddingMap.put("b", paddingStrTB);
        paddingMap.put("r", paddingStrLR);
        paddingMap.put("t", paddingStrTB);
        paddingMap.put("l", paddingStrLR);
        styleMap.put("p", paddingMap);
        pramaValMap.put("s", styleMap);
        this.getView().updateControlMetadata(itemKey, pramaValMap);

        final String tipForeColor = focus ? "themeColor" : "#666666";
        // Each panel has a companion control whose key is the panel key plus _tip. Its text is
        // recoloured to match the focus state.
        final String tipKey = itemKey + "_tip";
        final Map<String, Object> tipPramaValMap = new HashMap<>();
        tipPramaValMap.put("fc", tipForeColor);
        this.getView().updateControlMetadata(tipKey, tipPramaValMap);
    }
}
