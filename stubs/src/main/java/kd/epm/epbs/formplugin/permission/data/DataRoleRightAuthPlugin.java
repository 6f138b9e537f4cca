// Stand-in for the maker's shared library: the data-permission assignment page (rows of members, one column per dimension).
package kd.epm.epbs.formplugin.permission.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberF7SelectVO;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * The columns come from custom param "dims" (a JSON list of {dimNumber, entityNumber, f7, base}); column i of the
 * entry "entryentity" is held by the fields name_dim/number_dim/memberid_dim/entity_dim/scope_dim + i, the row's levels
 * by "read" and "write". The tab "tabap" has a page per AuthTypeTabEnum (keys in lower case): the rows of the user
 * tab grant custom param "user" (default the current user), those of the role tab custom param "role".
 */
public class DataRoleRightAuthPlugin extends AbstractFormPlugin implements TabSelectListener {

    protected static final String ENTRY = "entryentity";
    private static final String BTN_SAVE = "btnsave";
    private static final String PERM_ENTITY = "epbs_dataperm";
    private static final String TAB = "tabap";

    protected DataPermAssignPluginService initService() {
        return new DataPermAssignPluginService();
    }

    /** Whether the first-level tab may change to the given one: the role tab needs a role to grant. */
    protected boolean changeFirstLevelTab(String tabKey) {
        if (AuthTypeTabEnum.ROLE.name().equalsIgnoreCase(tabKey) && subject(AuthTypeTabEnum.ROLE) == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先选择角色。", "DataRoleRightAuthPlugin_2",
                    "epm-epbs-formplugin"));
            return false;
        }
        return true;
    }

    /** Lets the page choose shown and hidden columns and their captions. */
    protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum, List<String> showColumn,
            List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {
    }

    /** Lets the page adjust the rows before they are shown. */
    protected void formatFillDatas(TabManagerBean tab) {
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        return EpbsOperationResult.fail(ResManager.loadKDString("不支持的消息：%s", "DataRoleRightAuthPlugin_0",
                "epm-epbs-formplugin").replace("%s", String.valueOf(context.getOpKey())));
    }

    /** A message from a page this one opened arrives as a custom event: name = op key, args = data. */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        EpbsOperationResult result = receiveMessage(new IContext() {
            @Override
            public String getOpKey() {
                return e.getEventName();
            }

            @Override
            public Object getData() {
                return e.getEventArgs();
            }
        });
        if (!result.isSuccess()) {
            getView().showTipNotification(result.getMsg());
        }
    }

    protected String getModelAppNum() {
        return null;
    }

    public long getModelId() {
        return getSelectLeftBizModelId();
    }

    /** The business model picked on the left (custom param "bizmodelid"). */
    public long getSelectLeftBizModelId() {
        return D.l(getView().getFormShowParameter().getCustomParam("bizmodelid"));
    }

    /** The column of a key such as "number_dim1". */
    public int getIndex(String key) {
        return D.i(key.replaceAll("^.*\\D", ""));
    }

    public AuthSetDetailBean getDimNumberMap(int col) {
        List<AuthSetDetailBean> details = getDetails();
        return col < details.size() ? details.get(col) : null;
    }

    public void fillEntryRowValue(PermDimMemberBean bean, int col, int row) {
        getModel().setValue("name_dim" + col, bean.getName(), row);
        getModel().setValue("number_dim" + col, bean.getDimnumber(), row);
        getModel().setValue("memberid_dim" + col, bean.getMemberid(), row);
        getModel().setValue("entity_dim" + col, bean.getEntityNumber(), row);
        getModel().setValue("scope_dim" + col, bean.getScope(), row);
    }

    public PermDimMemberBean clearSingleSelectControl() {
        return new PermDimMemberBean();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initService();
        showTab(AuthTypeTabEnum.USER);
    }

    /** A tab page chosen: when the page may change to it, its columns and stored rows are shown. */
    @Override
    public void tabSelected(TabSelectEvent e) {
        for (AuthTypeTabEnum type : AuthTypeTabEnum.values()) {
            if (type.name().equalsIgnoreCase(e.getTabKey())) {
                showTab(changeFirstLevelTab(e.getTabKey()) ? type : current());
            }
        }
    }

    private void showTab(AuthTypeTabEnum type) {
        getPageCache().put(TAB, type.name());
        if (getView().getControl(TAB) instanceof Tab) {
            ((Tab) getView().getControl(TAB)).activeTab(type.name().toLowerCase());
        }
        TabManagerBean tab = new TabManagerBean();
        tab.getAuthSetRowBean().getDetails().addAll(getDetails());
        List<String> show = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        for (int i = 0; i < getDetails().size(); i++) {
            show.add("number_dim" + i);
        }
        show.add("read");
        show.add("write");
        Map<String, ILocaleString> names = new LinkedHashMap<>();
        customColumn(tab, type, show, hidden, names);
        if (!hidden.isEmpty()) {
            getView().setVisible(Boolean.FALSE, hidden.toArray(new String[0]));
        }
        names.forEach((k, v) -> {
            if (getView().getControl(k) instanceof FieldEdit) {
                ((FieldEdit) getView().getControl(k)).setCaption(new LocaleString(v.getLocaleValue()));
            }
        });
        loadRows(tab);
        formatFillDatas(tab);
        getModel().deleteEntryData(ENTRY);
        for (TabRowBean row : tab.getTabRowBeans()) {
            int r = getModel().createNewEntryRow(ENTRY);
            for (int c = 0; c < row.getPermMemberBeanList().size(); c++) {
                fillEntryRowValue((PermDimMemberBean) row.getPermMemberBeanList().get(c), c, r);
            }
            getModel().setValue("read", row.isRead(), r);
            getModel().setValue("write", row.isWrite(), r);
        }
    }

    private AuthTypeTabEnum current() {
        String tab = getPageCache().get(TAB);
        return tab == null ? AuthTypeTabEnum.USER : AuthTypeTabEnum.valueOf(tab);
    }

    /** Whom the rows of the tab grant: the user or role of the custom params (0 for none). */
    private long subject(AuthTypeTabEnum type) {
        Object id = getView().getFormShowParameter().getCustomParam(type.name().toLowerCase());
        return id != null ? D.l(id) : type == AuthTypeTabEnum.USER ? RequestContext.get().getCurrUserId() : 0L;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (int i = 0; i < getDetails().size(); i++) {
            addClickListeners("number_dim" + i);
        }
        addClickListeners(BTN_SAVE);
        if (getView().getControl(TAB) instanceof Tab) {
            ((Tab) getView().getControl(TAB)).addTabSelectListener(this);
        }
    }

    /** A column with a picker form opens it; "btnsave" stores the rows. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_SAVE.equals(key)) {
            saveRows();
            return;
        }
        AuthSetDetailBean detail = key.startsWith("number_dim") ? getDimNumberMap(getIndex(key)) : null;
        if (detail == null || detail.getF7FormId() == null) {
            return;
        }
        if (getModel().getEntryCurrentRowIndex(ENTRY) < 0) {
            getModel().createNewEntryRow(ENTRY);
        }
        FormShowParameter p;
        if (detail.getBaseEntityId() == null) {
            p = BosListF7Utils.createListShowParameter(detail.getEntityNumber(), true, new CloseCallBack(this, key));
        } else {
            TreeListF7Context ctx = new TreeListF7Context(detail.getBaseEntityId(), detail.getEntityNumber());
            String id = D.s(getModel().getValue("memberid_dim" + getIndex(key)));
            ctx.setSelectRecords(id.isEmpty() ? null : Collections.singletonList(D.l(id)));
            p = new FormShowParameter();
            p.setCustomParam("contextparams", ObjectSerialUtil.toByteSerialized(ctx));
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setCloseCallBack(new CloseCallBack(this, key));
        }
        p.setFormId(detail.getF7FormId());
        getView().showForm(p);
    }

    /** Rows picked in a column's picker form fill the current row and rows inserted below it. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        AuthSetDetailBean detail = key != null && key.startsWith("number_dim") ? getDimNumberMap(getIndex(key)) : null;
        if (detail == null || detail.getF7FormId() == null || !(e.getReturnData() instanceof Collection)) {
            return;
        }
        int row = getModel().getEntryCurrentRowIndex(ENTRY);
        int i = 0;
        for (Object o : (Collection<?>) e.getReturnData()) {
            PermDimMemberBean bean = new PermDimMemberBean();
            if (o instanceof ListSelectedRow) {
                ListSelectedRow r = (ListSelectedRow) o;
                bean.setMemberid(D.s(r.getPrimaryKeyValue()));
                bean.setDimnumber(r.getNumber());
                bean.setName(r.getName());
                bean.setEntityNumber(detail.getEntityNumber());
            } else {
                PermMemberF7SelectVO vo = (PermMemberF7SelectVO) o;
                bean.setMemberid(String.valueOf(vo.getId()));
                bean.setDimnumber(vo.getNumber());
                bean.setName(vo.getName());
                bean.setEntityNumber(vo.getType());
            }
            if (i++ > 0) {
                row = getModel().insertEntryRow(ENTRY, row + 1);
            }
            fillEntryRowValue(bean, getIndex(key), row);
        }
    }

    /** The app whose rows the page edits: the page's own, else custom param "app". */
    private String app() {
        return getModelAppNum() != null ? getModelAppNum() : D.s(getView().getFormShowParameter().getCustomParam("app"));
    }

    private QFilter scope() {
        QFilter scope = new QFilter("app", "=", app()).and("model", "=", getModelId())
                .and("tab", "=", current().name().toLowerCase()).and("subject", "=", subject(current()));
        List<String> types = bizTypes();
        return types.isEmpty() ? scope : scope.and("biztype", "in", types);
    }

    /** The business types the service limits the page to (none: any); new rows take the first. */
    private List<String> bizTypes() {
        List<String> names = new ArrayList<>();
        AuthBizTypeEnum[] types = initService().getBizTypeEnums();
        for (AuthBizTypeEnum type : types == null ? new AuthBizTypeEnum[0] : types) {
            names.add(type.name());
        }
        return names;
    }

    /** The stored rows (epbs_dataperm, one row a cell) of the app, model and tab, one member a column. */
    private void loadRows(TabManagerBean tab) {
        Map<Integer, PermDimMemberBean[]> rows = new TreeMap<>();
        Map<Integer, DynamicObject> levels = new TreeMap<>();
        int cols = getDetails().size();
        for (DynamicObject cell : QueryServiceHelper.query(PERM_ENTITY,
                "rowseq,col,memberid,dimnumber,name,entitynumber,scope,read,write", scope().toArray(), "rowseq,col")) {
            PermDimMemberBean[] beans = rows.computeIfAbsent(cell.getInt("rowseq"), k -> new PermDimMemberBean[cols]);
            levels.putIfAbsent(cell.getInt("rowseq"), cell);
            if (cell.getInt("col") < cols) {
                PermDimMemberBean bean = new PermDimMemberBean();
                bean.setMemberid(cell.getString("memberid"));
                bean.setDimnumber(cell.getString("dimnumber"));
                bean.setName(cell.getString("name"));
                bean.setEntityNumber(cell.getString("entitynumber"));
                bean.setScope(cell.getInt("scope"));
                beans[cell.getInt("col")] = bean;
            }
        }
        for (Map.Entry<Integer, PermDimMemberBean[]> e : rows.entrySet()) {
            PermDimMemberBean[] beans = e.getValue();
            TabRowBean row = new TabRowBean();
            row.setRead(levels.get(e.getKey()).getBoolean("read"));
            row.setWrite(levels.get(e.getKey()).getBoolean("write"));
            for (PermDimMemberBean b : beans) {
                row.getPermMemberBeanList().add(b == null ? new PermDimMemberBean() : b);
            }
            tab.getTabRowBeans().add(row);
        }
    }

    /** Replaces the stored rows of the app and model with the filled cells of the entry. */
    private void saveRows() {
        DeleteServiceHelper.delete(PERM_ENTITY, scope().toArray());
        List<DynamicObject> cells = new ArrayList<>();
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < getDetails().size(); c++) {
                PermDimMemberBean bean = DataRoleUtils.transformMemberBean(rows.get(r), c);
                if (bean.getMemberid() == null || bean.getMemberid().isEmpty()) {
                    continue;
                }
                DynamicObject cell = BusinessDataServiceHelper.newDynamicObject(PERM_ENTITY);
                cell.set("app", app());
                cell.set("model", getModelId());
                cell.set("rowseq", r);
                cell.set("col", c);
                cell.set("memberid", bean.getMemberid());
                cell.set("dimnumber", bean.getDimnumber());
                cell.set("name", bean.getName());
                cell.set("entitynumber", bean.getEntityNumber());
                cell.set("scope", bean.getScope());
                cell.set("tab", current().name().toLowerCase());
                cell.set("biztype", bizTypes().isEmpty() ? null : bizTypes().get(0));
                cell.set("subject", subject(current()));
                cell.set("read", Boolean.TRUE.equals(rows.get(r).get("read")));
                cell.set("write", Boolean.TRUE.equals(rows.get(r).get("write")));
                cells.add(cell);
            }
        }
        SaveServiceHelper.save(cells.toArray(new DynamicObject[0]));
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataRoleRightAuthPlugin_1",
                "epm-epbs-formplugin"));
    }

    private List<AuthSetDetailBean> getDetails() {
        List<AuthSetDetailBean> details = new ArrayList<>();
        Object dims = getView().getFormShowParameter().getCustomParam("dims");
        if (dims != null) {
            for (Object o : JSON.parseArray(dims instanceof String ? (String) dims : JSON.toJSONString(dims))) {
                JSONObject j = (JSONObject) o;
                AuthSetDetailBean bean = new AuthSetDetailBean(j.getString("dimNumber"), j.getString("entityNumber"));
                bean.setF7FormId(j.getString("f7"));
                bean.setBaseEntityId(j.getString("base"));
                details.add(bean);
            }
        }
        return details;
    }
}
