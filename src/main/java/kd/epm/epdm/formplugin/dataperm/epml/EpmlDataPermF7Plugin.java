/*
 * Customizes the data-role permission assignment form for the EPML app. It limits authorization to
 * the BIZ business type, hides and relabels permission columns, and handles member picking for the
 * number_dim cells of entryentity. A click on such a cell opens either a member tree (for
 * epml_entity, scoped by the plan in column 0) or a list, passing the control key as the callback
 * action id. closedCallBack reads that id back to find the column, then writes the picks into the
 * current row and the rows after it. formatFillDatas refreshes member names from the database and
 * drops rows whose members are no longer found, and receiveMessage fills column 1 from a JSON
 * message.
 */
package kd.epm.epdm.formplugin.dataperm.epml;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.memberf7.NewMemberF7Utils;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BaseDimensionBean;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.permission.data.DataRoleRightAuthPlugin;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.sdk.epm.epbs.f7.member.IMemberRange;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

public class EpmlDataPermF7Plugin extends DataRoleRightAuthPlugin implements IPluginProviderService {

    @Override
    protected DataPermAssignPluginService initService() {
        // The parent's service is kept with its other settings; only its business types are
        // narrowed to BIZ.
        DataPermAssignPluginService dataPermAssignPluginService = super.initService();
        dataPermAssignPluginService.setBizTypeEnums(new AuthBizTypeEnum[]{AuthBizTypeEnum.BIZ});
        return dataPermAssignPluginService;
    }


    @Override
    protected boolean changeFirstLevelTab(String tabKey) {
        boolean result = super.changeFirstLevelTab(tabKey);
        return result;
    }

    @Override
    protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum, List<String> showColumn, List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {
        super.customColumn(bean, authTypeTabEnum, showColumn, hiddenColumn, key2ColumnName);
        showColumn.remove("except");
        hiddenColumn.add("except");
        showColumn.remove("read");//隐藏行业务添加查看权限
        hiddenColumn.add("read");
        //隐藏通用的查看维度权和模板显示权
        if (showColumn.remove("view_dim0")) {
            hiddenColumn.add("view_dim0");
        }
        if (showColumn.remove("view_dim1")) {
            hiddenColumn.add("view_dim1");
        }
        // Only the display label of the write column changes; its key stays "write".
        key2ColumnName.put("write", ResManager.getLocaleString("使用权","EpdmDataPermF7Plugin_1","epm-epml-formplugin"));//修改“维度权”显示为“使用权”
    }

    protected void formatFillDatas(TabManagerBean tab) {
        tab.getAuthSetRowBean().getDetails();
        // Groups member beans as entity number, then member id, then a list of (bean, row) pairs,
        // so each entity table is queried once and every row using a member can be found again.
        // For example, two rows both granting member 100 of entity X end up in one list under X
        // and 100.
        Map<String, Map<Long, List<Pair<PermDimMemberBean, TabRowBean>>>> map = new HashMap<>(16);
        getModelId();
        Iterator<TabRowBean> iterator = tab.getTabRowBeans().iterator();
        while (iterator.hasNext()) {
            TabRowBean tabRowBean = iterator.next();
            List<PermMemberBean> beans = tabRowBean.getPermMemberBeanList();
            for (int i = 0; i < beans.size(); i++) {
                PermDimMemberBean bean = (PermDimMemberBean) beans.get(i);
                // A row in which any member lacks an entity number or a dim number is dropped
                // whole. Beans from earlier columns of that row that were already grouped stay in
                // the map.
                if (StringUtils.isNotEmpty(bean.getEntityNumber()) && StringUtils.isNotEmpty(bean.getDimnumber())) {
                    map.computeIfAbsent(bean.getEntityNumber(), k -> new HashMap<>(16))
                            .computeIfAbsent(IDUtils.toLong(bean.getMemberid()),
                                    k1 -> new ArrayList<>(10))
                            .add(Pair.onePair(bean, tabRowBean));
                } else {
                    iterator.remove();
                    // the row is already removed, so it must not be removed again
                    break;
                }
            }
        }
        if (!map.isEmpty()) {
            map.forEach((entityNum, ids) -> {
                // Each returned record is taken out of the id map while its name is copied onto
                // every bean that referenced it, so any ids still left afterwards were not found
                // in that table.
                QueryServiceHelper
                        .query(entityNum, "id,name,number", new QFilter[]{new QFilter("id", "in", ids.keySet())})
                        .forEach(dy -> ids.remove(dy.getLong("id")).forEach(a -> ((PermDimMemberBean) a.p1)
                                .setName(dy.getString("name"))));
                // Rows that reference a member missing from its table are removed from the tab
                // rather than shown without a name.
                if (!ids.isEmpty()) {
                    ids.values().forEach(e -> e.forEach(a -> tab.getTabRowBeans().remove(a.p2)));
                }
            });
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is the clicked control key passed to CloseCallBack in click, so getIndex
        // recovers the column. A closed picker with no return data is ignored.
        if (actionId.startsWith("number_dim") && closedCallBackEvent.getReturnData() != null) {
            int colIndex = getIndex(actionId);
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            AuthSetDetailBean bean = getDimNumberMap(colIndex);
            if (bean.getDimNumber().equals("epml_entity")) {//成员树
                Collection<IMemberRange> dys = (Collection<IMemberRange>) closedCallBackEvent.getReturnData();
                PermDimMemberBean planBean = null;
                // When several members are picked, dys.size() - 1 extra rows are added first. For
                // example, 3 picks on row 2 are written to rows 2, 3 and 4. planBean captures
                // column 0 of the clicked row so each extra row can repeat it.
                if (dys.size() > 1) {
                    getModel().appendEntryRow("entryentity", rowIndex, dys.size() - 1);
                    planBean = DataRoleUtils
                            .transformMemberBean(getModel().getEntryRowEntity("entryentity", rowIndex), 0);
                }
                int i = 0;
                for (IMemberRange dy : dys) {
                    // The first pick goes into the clicked row. Each later pick moves to the next
                    // row and first copies the plan into column 0.
                    if (i > 0) {
                        rowIndex = rowIndex + 1;
                        fillEntryRowValue(planBean, 0, rowIndex);
                    }
                    i++;
                    PermDimMemberBean permMemberBean = new PermDimMemberBean();
                    permMemberBean.setName(dy.getMemberName());
                    permMemberBean.setDimnumber(dy.getMemberNumber());
                    permMemberBean.setMemberid(dy.getMemberId() + "");
                    permMemberBean.setScope(dy.getScope());
                    // Tree picks are stored against bcm_entitymembertree rather than the
                    // dimension's own entity number, and they keep the scope from the member
                    // range.
                    permMemberBean.setEntityNumber("bcm_entitymembertree");
                    fillEntryRowValue(permMemberBean, colIndex, rowIndex);
                }
            } else { // generalEntity
                ListSelectedRowCollection dys = (ListSelectedRowCollection) closedCallBackEvent
                        .getReturnData();
                // When the picked dimension is epml_effarc_plan, column 1 is cleared in every row
                // this loop fills.
                boolean isClearDim1 = bean.getDimNumber().equals("epml_effarc_plan");
                for (int i = 0; i < dys.size(); i++) {
                    // Unlike the tree branch, extra rows are inserted one at a time after the
                    // previous row, and column 0 is not copied into them.
                    if (i > 0) {
                        rowIndex = rowIndex + 1;
                        getModel().insertEntryRow("entryentity", rowIndex);
                    }
                    PermDimMemberBean permMemberBean = new PermDimMemberBean();
                    permMemberBean.setName(dys.get(i).getName());
                    permMemberBean.setDimnumber(dys.get(i).getNumber());
                    permMemberBean.setMemberid(dys.get(i).getPrimaryKeyValue().toString());
                    permMemberBean.setEntityNumber(bean.getDimNumber());
                    fillEntryRowValue(permMemberBean, colIndex, rowIndex);
                    if (isClearDim1) {
                        fillEntryRowValue(clearSingleSelectControl(), 1, rowIndex);
                    }
                }
            }
        }
    }

    protected String getModelAppNum() {
        return AppTypeEnum.EPML.getAppNum();
    }

    @Override
    public long getModelId() {
        // The model id is the business model selected in the left panel.
        return getSelectLeftBizModelId();
    }

    /**
     * 单击事件重写，这里用来调用对应的实体
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only number_dim controls open pickers. The key carries the column index and becomes the
        // callback action id checked in closedCallBack.
        if (key.startsWith("number_dim")) {
            int index = getIndex(key);
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            PermDimMemberBean permMemberBean = DataRoleUtils
                    .transformMemberBean(getModel().getEntryRowEntity("entryentity", rowIndex), index);
            AuthSetDetailBean detailBean = getDimNumberMap(index);
            if (detailBean.getDimNumber().equals("epml_entity")) {
                PermDimMemberBean preBean = DataRoleUtils
                        .transformMemberBean(getModel().getEntryRowEntity("entryentity", rowIndex), 0);
                // The entity tree depends on the plan in column 0, so without a valid plan id a
                // tip is shown and no picker opens.
                if (!LongUtil.isvalidLong(preBean.getMemberid())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选架构方案。", "EpmlDataPermF7Plugin_1", "epm-epml-formplugin", new Object[0]));
                    return;
                }
                OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(LongUtil.toLong(preBean.getMemberid()));
                // EMPTY_DATA is treated like null. The member tree opens only for a found plan
                // whose app is a CM app; otherwise the click does nothing.
                if (orgStruct != null && orgStruct != OrgStructPlan.EMPTY_DATA) {
                    BaseDimensionBean dimension = ModelCacheHelper.get(orgStruct.getModelId())
                            .getDimension(orgStruct.getOrgDimNumber());
                    if (AppTypeEnum.isCMApp(orgStruct.getAppType().getAppNum())) {
                        // The member picker is bounded by the plan's model and its org dimension,
                        // so the picks come from that plan's structure.
                        SdkMemberF7Parameter parmater = NewMemberF7Utils.createParmater(orgStruct.getModelId(),
                                dimension.getId()
                        );
                        parmater.setShowCustomProperty(false);
                        NewMemberF7Utils.openF8(getView(), parmater, new CloseCallBack(this, key));
                    }
                }
                return;
            }
            ListShowParameter lsp = BosListF7Utils
                    .createListShowParameter(detailBean.getEntityNumber(), true, new CloseCallBack(this, key));
            // Lists other than check scenarios and plans are filtered to records whose
            // checkscenario equals the left-selected business model id.
            if (!("epml_checkscenario".equals(detailBean.getEntityNumber())
                    || "epml_effarc_plan".equals(detailBean.getEntityNumber()))) {
                lsp.getListFilterParameter().getQFilters()
                        .add(new QFilter("checkscenario", "=", getSelectLeftBizModelId()));
            }
            // The cell's current member is preselected in the list.
            lsp.setSelectedRows(new Object[]{IDUtils.toLong(permMemberBean.getMemberid())});
            getView().showForm(lsp);
        }
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        if ("dimclosecallback".equals(context.getOpKey())) {
            String data = (String) context.getData();
            JSONObject jsonObject = JSONObject.parseObject(data);
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            PermDimMemberBean permMemberBean = new PermDimMemberBean();
            // Each element overwrites the same bean, so only the last key_values entry reaches
            // column 1 of the current row.
            for (Object o : jsonObject.getJSONArray("key_values")) {
                permMemberBean.setName(((JSONObject) o).getString("name"));
                permMemberBean.setDimnumber(((JSONObject) o).getString("number"));
                permMemberBean.setMemberid(((JSONObject) o).getString("id"));
                permMemberBean.setScope(((JSONObject) o).getInteger("scope"));
            }
            permMemberBean.setEntityNumber(jsonObject.getString("entityNumber"));
            fillEntryRowValue(permMemberBean, 1, rowIndex);
            return new EpbsOperationResult();
        }
        // Any other operation key is handled by the parent plugin.
        return super.receiveMessage(context);
    }

}
