// Stand-in for the maker's shared library: the data-permission assignment page (rows of members, one column per dimension).
package kd.epm.epbs.formplugin.permission.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * The columns come from custom param "dims" (a JSON list of {dimNumber, entityNumber}); column i of the entry
 * "entryentity" is held by the fields name_dim/number_dim/memberid_dim/entity_dim/scope_dim + i.
 */
public class DataRoleRightAuthPlugin extends AbstractFormPlugin {

    protected static final String ENTRY = "entryentity";

    protected DataPermAssignPluginService initService() {
        return new DataPermAssignPluginService();
    }

    /** Whether the first-level tab may change to the given one. */
    protected boolean changeFirstLevelTab(String tabKey) {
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
        TabManagerBean tab = new TabManagerBean();
        tab.getAuthSetRowBean().getDetails().addAll(getDetails());
        List<String> show = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        for (int i = 0; i < getDetails().size(); i++) {
            show.add("number_dim" + i);
        }
        customColumn(tab, AuthTypeTabEnum.USER, show, hidden, new LinkedHashMap<>());
        if (!hidden.isEmpty()) {
            getView().setVisible(Boolean.FALSE, hidden.toArray(new String[0]));
        }
        formatFillDatas(tab);
    }

    private List<AuthSetDetailBean> getDetails() {
        List<AuthSetDetailBean> details = new ArrayList<>();
        Object dims = getView().getFormShowParameter().getCustomParam("dims");
        if (dims != null) {
            for (Object o : JSON.parseArray(dims instanceof String ? (String) dims : JSON.toJSONString(dims))) {
                JSONObject j = (JSONObject) o;
                details.add(new AuthSetDetailBean(j.getString("dimNumber"), j.getString("entityNumber")));
            }
        }
        return details;
    }
}
