/*
 * Base form plugin for editing a resource. beforeBindData picks the mode in a fixed order (import,
 * new, copy, history, then view or edit) from the form's custom params and the resource id. For
 * loaded modes it reads the runtime resource "iscx_resource_rtm", fills number, name, catalog and
 * remark, and passes the merged details to the subclass's bindResourceDetails with an EditorMode.
 * After a successful "save" operation, save creates or modifies the resource through ResEditorUtil
 * and creates or updates the linked entity model through MainModelCreateServiceHelper. It then
 * returns the id to the parent view and, by default, closes. Catalog picking goes through
 * CatalogF7SelectListener, and its tree selection comes back in closedCallBack under action
 * "catalog_select".
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.datamodel.util.ResourceUtil;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.common.enums.EditorMode;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;

/**
 * 资源编辑器插件基类
 */
public abstract class AbstractResourceEditorFormPlugin extends AbstractFormPlugin {

    /**
     * The listener is built before the control lookup, so its constructor merges
     * CatalogUtil.getCatalogParam() into the custom params even when the form has no "catalog"
     * control; the null check only skips attaching it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BeforeF7SelectListener listener = new CatalogF7SelectListener(this, getResourceType());
        BasedataEdit f7 = (BasedataEdit) this.getView().getControl("catalog");
        if (f7 != null) {
            f7.addBeforeF7SelectListener(listener);
        }
    }

    /**
     * checkCatalog runs before the value is set and throws KDBizException for the reserved preset
     * catalog, so that catalog never reaches the field; null return data leaves the current
     * catalog unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        if ("catalog_select".equals(action)) {
            @SuppressWarnings("unchecked")
            Map<String,String> data = (Map<String, String>) e.getReturnData();
            CatalogF7SelectListener.checkCatalog(data);
            if (data != null) {
                this.getModel().setValue("catalog", data.get("id"));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The import flag is checked before any id, so an import-created form never loads an
        // existing resource.
        if (D.x(this.getView().getFormShowParameter().getCustomParams().get("IsByImport_addNew"))) {
            // 导入方式创建
            Object importMeta_details = this.getView().getFormShowParameter().getCustomParams().get("importMeta_details");
            this.getView().setStatus(OperationStatus.ADDNEW);
            // 设置分类
            this.getModel().setValue("catalog", this.getResourceCatalog());
            // Whatever map the parent passed as "importMeta_details" goes to the subclass
            // unchecked, in NEW mode.
            this.bindResourceDetails((Map<String, Object>) importMeta_details, EditorMode.NEW);
            return;
        }
        // 资源ID
        long id = this.getResourceId();
        // getResourceId gives 0 only when neither a positive "id" param nor a page-cache id
        // exists; that case opens an empty new resource.
        if (id == 0) {
            // id为0，新增模式
            this.getView().setStatus(OperationStatus.ADDNEW);
            // 设置分类
            this.getModel().setValue("catalog", this.getResourceCatalog());
            this.bindResourceDetails(Collections.emptyMap(), EditorMode.NEW);
            return;
        }

        // 是否复制模式
        boolean isCopy = this.isCopy();
        // 获取运行态元数据
        DynamicObject res = this.getRuntimeResource(id, isCopy);
        // In copy mode res is the unsaved clone from cloneRes, so these header values come from
        // the clone, with number already blanked.
        this.getModel().setValue("number", res.get("number"));
        this.getModel().setValue("name", this.getResourceName(res));
        this.getModel().setValue("catalog", res.get("catalog"));
        this.getModel().setValue("remark", res.get("remark"));
        // Copy is tested before history and read-only, so a copy request always opens in ADDNEW
        // status.
        if (isCopy) {
            this.bindResourceInCopyAddMode(res);
        }
        else if (this.isHistory()) {
            // 历史版本查看，使用传入的详情
            this.bindResourceDetails(this.getView().getFormShowParameter().getCustomParam("details"), EditorMode.VIEW);
        }
        else {
            this.bindResourceInViewOrEditMode(res);
        }
    }

    /**
     * Fills in the map returned by res.get("name"): when the current language has no value, the
     * "GLang" value is copied under that language key, e.g. a missing zh_CN entry takes the GLang
     * text.
     */
    private Map<String, Object> getResourceName(DynamicObject res) {
        Map<String, Object> name = (Map<String, Object>) res.get("name");
        // 当前语言的name为空时取GLang
        String lang = Lang.get().name();
        if (name.get(lang) == null) {
            name.put(lang, name.get("GLang"));
        }
        return name;
    }

    /**
     * The source id is moved from "id" to "referId" and "id" is set to 0, so the param no longer
     * yields the source id and saveResource takes the create path; cacheFormShowParameter keeps
     * the changed params for later requests.
     */
    private void bindResourceInCopyAddMode(DynamicObject res) {
        // 状态设置为新增状态
        this.getView().setStatus(OperationStatus.ADDNEW);

        // referId标记真实ID
        long referId = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
        this.getView().getFormShowParameter().setCustomParam("id", 0);
        this.getView().getFormShowParameter().setCustomParam("referId", referId);
        this.getView().cacheFormShowParameter();
        // 详情需合并详情与meta
        this.bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.NEW);
    }

    /**
     * Only the copy case returns an object that was not loaded by id; it is built in memory and
     * not persisted here.
     */
    private DynamicObject getRuntimeResource(long id, boolean isCopy) {
        // 运行态元数据资源
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
        if (isCopy) {
            // 克隆(不持久化)
            res = this.cloneRes(res);
        }
        return res;
    }

    /**
     * The "readOnly" param chooses VIEW or EDIT; only EDIT calls the lockModel hook, after the
     * status is cached and before details are bound, so subclasses can lock fields first.
     */
    private void bindResourceInViewOrEditMode(DynamicObject res) {
        boolean readOnly = this.isReadOnly();
        // 查看
        if (readOnly) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().cacheFormShowParameter();
            this.bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.VIEW);
        }
        else {
            // 编辑
            this.getView().setStatus(OperationStatus.EDIT);
            // 缓存表单状态
            this.getView().cacheFormShowParameter();
            this.lockModel();
            // 详情合并为最新
            this.bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.UPDATE);
        }
    }

    /**
     * Copies every property of the runtime entity type into a new "iscx_resource_rtm" object. "id"
     * is skipped so the copy keeps its own id, "number" is blanked, and "name" is rebuilt from the
     * localized "%s（复制）" pattern.
     */
    private DynamicObject cloneRes(DynamicObject res) {
        DynamicObject copyOne = BusinessDataServiceHelper.newDynamicObject("iscx_resource_rtm");
        DataEntityPropertyCollection properties = res.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            // 不拷贝ID
            if ("id".equals(propertyName)) {
                continue;
            }
            // 编码设置为空
            if ("number".equals(propertyName)) {
                copyOne.set("number", "");
                continue;
            }
            // 名称设置为：xxx(复制)
            if ("name".equals(propertyName)) {
                copyOne.set("name", String.format(ResManager.loadKDString("%s（复制）", "AbstractResourceEditorFormPlugin_1",
                        "epm-epml-formplugin", new Object[0]), this.getResourceName(res)));
                continue;
            }
            copyOne.set(propertyName, res.get(propertyName));
        }
        return copyOne;
    }

    /**
     * 是否是翻阅历史
     *
     * @return
     */
    public boolean isHistory() {
        return D.x(this.getView().getFormShowParameter().getCustomParam("isHistory"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a successful "save" operation triggers the resource write, so a failed validation
        // leaves the resource untouched and the form open.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            this.save();
            if (this.isAutoClosed()) {
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    /**
     * 是否自动关闭窗口
     */
    protected boolean isAutoClosed() {
        return true;
    }

    /**
     * 保存
     */
    protected long save() {
        // 资源ID
        long id = this.saveResource();
        // 回传id到父界面
        Map<String, Object> result = new HashMap<>();
        // The parent receives the saved id together with saveSuccess = 1.
        result.put("id", id);
        result.put("saveSuccess", 1);
        this.getView().returnDataToParent(result);
        return id;
    }

    /**
     * The same id rule as beforeBindData decides the path: 0 creates and returns the new id,
     * anything else modifies and returns the existing id.
     */
    protected long saveResource() {
        // 资源ID
        long id = this.getResourceId();
        if (id == 0) {
            // 创建
            long ret = this.createResource();
            return ret;
        }
        else {
            // 修改
            this.modifyResource();
            return id;
        }
    }

    /**
     * 是否是复制
     *
     * @return
     */
    protected boolean isCopy() {
        return D.x(this.getView().getFormShowParameter().getCustomParam("is_copy"));
    }

    /**
     * 修改资源
     */
    private void modifyResource() {
        // Modification loads the design-time entity "iscx_resource", not the runtime
        // "iscx_resource_rtm" that beforeBindData reads.
        long id = this.getResourceId();
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        this.updateResource(res);
    }

    /**
     * Reads the header fields from the model and the details from the subclass, then updates the
     * resource. When no main model id was passed in, a new entity model is saved and linked to
     * this resource id; otherwise the existing one is updated. catalog.getLong is called without a
     * null check, so a catalog must be selected.
     */
    private void updateResource(DynamicObject res) {
        IDataModel model = this.getModel();
        // 编码
        String number = D.s(model.getValue("number"));
        // 名称
        Map<String, String> name = (Map<String, String>) model.getValue("name");
        // 备注
        String remark = D.s(model.getValue("remark"));
        // 分类
        DynamicObject catalog = (DynamicObject) model.getValue("catalog");
        Map<String, Object> details = this.collectResourceDetails();
        ResEditorUtil.updateResource(res, number, name, remark, catalog, details);
        long mainId = this.getMainId();
        if (IDUtils.isEmptyLong(mainId)) {
            MainModelCreateServiceHelper.saveEntityModel(number, name, res.getLong ( "id" ), catalog.getLong("id"), remark, details);
        }
        else {
            MainModelCreateServiceHelper.updateEntityModel(mainId, name, catalog, remark, details, res.getLong ( "id" ));
        }
    }

    private long getMainId() {
        // 数据模型主表ID，由父界面传入
        return D.l((this.getView().getFormShowParameter()).getCustomParam(EpdmDatamodelTableEnum .datamodel.s()));
    }

    /**
     * Gathers the same fields as updateResource plus the subclass's resource type. "source_app" is
     * forwarded only when it is non-empty. The new resource id is then used to save the entity
     * model.
     */
    private long createResource() {
        IDataModel model = this.getModel();
        // 编码
        String number = D.s(model.getValue("number"));
        // 名称
        Map<String, String> name = (Map<String, String>) model.getValue("name");
        // 备注
        String remark = D.s(model.getValue("remark"));
        // 元数据类型
        String type = this.getResourceType();
        // 分类
        DynamicObject catalog = (DynamicObject) model.getValue("catalog");
        Map<String, Object> details = this.collectResourceDetails();
        Map<String, Object> params = new HashMap<>(1);
        String sourceApp = (String) this.getView().getFormShowParameter().getCustomParam("source_app");
        if (StringUtils.isNotEmpty(sourceApp)) {
            params.put("source_app", sourceApp);
        }
        // 资源
        long id = ResEditorUtil.createResourceWithParam(type, number, name, remark, catalog, details, params);
        MainModelCreateServiceHelper.saveEntityModel(number, name,id, catalog.getLong("id"), remark, details);
        return id;
    }

    /**
     * 获取ID
     *
     * @return
     */
    protected long getResourceId() {
        // 由父界面传入的id为主
        long idFromParentView = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
        // A positive id from the parent wins over the page-cache value.
        if (idFromParentView > 0) {
            return idFromParentView;
        }
        // 否则从缓存中取，为空则返回0
        return D.l(this.getView().getPageCache().get("df_res_id"));
    }

    /**
     * The catalog id for a new resource comes from the "catalog" custom param, converted with D.l.
     */
    protected Object getResourceCatalog() {
        return D.l(this.getView().getFormShowParameter().getCustomParam("catalog"));
    }

    /**
     * 是否只读
     *
     * @return
     */
    protected final boolean isReadOnly() {
        return D.x(this.getView().getFormShowParameter().getCustomParam("readOnly"));
    }

    /**
     * 获取资源类型
     *
     * @return
     */
    protected abstract String getResourceType();

    /**
     * 绑定资源详情数据
     *
     * @param details 已合并
     * @param mode
     */
    protected abstract void bindResourceDetails(Map<String, Object> details, EditorMode mode);

    /**
     * 收集资源详情
     */
    protected abstract Map<String, Object> collectResourceDetails();

    /**
     * 锁定模型字段
     */
    protected void lockModel() {
    }
}
