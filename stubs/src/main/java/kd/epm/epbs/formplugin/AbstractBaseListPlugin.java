// Stand-in for the maker's shared library: the base of the suite's list plug-ins.
package kd.epm.epbs.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.control.EpbsControlUtils;

public abstract class AbstractBaseListPlugin extends AbstractListPlugin
        implements BeforeF7SelectListener, UserMemorySupport.Host {

    private final UserMemorySupport memory = new UserMemorySupport(this);

    public BillList getBillList() {
        return getView().getControl("billlistap");
    }

    public <T> T getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /** The primary keys of the selected rows. */
    public List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(D.l(row.getPrimaryKeyValue()));
        }
        return ids;
    }

    /** True when rows are selected; otherwise shows the message. */
    public boolean isSelectedRows(String msg) {
        if (getSelectedRows() == null || getSelectedRows().isEmpty()) {
            getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    /** True when exactly one row is selected; otherwise shows the message. */
    public boolean isSelectedOneRow(String msg) {
        if (getSelectedRows() == null || getSelectedRows().size() != 1) {
            getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        EpbsControlUtils.addF7SelectListener(getView(), listener, keys);
    }

    public void addBasedataListener(String... keys) {
        addF7SelectListener(this, keys);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    /** Logs an operation on the list's entity. */
    public void writeLog(IOperationTypeInfo op, MultiLangEnumBridge desc) {
        OperationLogUtil.writeLog(getBizAppId(), getBillList().getEntityId(), op, desc);
    }

    public void writeLog(String entity, IOperationTypeInfo op, Object[] pks) {
        writeLog(entity, entity, op, pks);
    }

    /** Logs an operation on rows of the entity, naming the codes of the rows of the base entity. */
    public void writeLog(String entity, String baseEntity, IOperationTypeInfo op, Object[] pks) {
        MultiLangEnumBridge desc = null;
        if (pks != null) {
            List<String> numbers = new ArrayList<>();
            for (DynamicObject row : Store.query(baseEntity, new QFilter("id", "in", pks))) {
                numbers.add(row.getDynamicObjectType().getProperties().containsKey("number")
                        ? row.getString("number") : String.valueOf(row.getPkValue()));
            }
            desc = new MultiLangEnumBridge("编码：%s", "AbstractBaseListPlugin_0", "epm-epbs-formplugin",
                    String.join(",", numbers));
        }
        OperationLogUtil.writeLog(getBizAppId(), entity, op, desc);
    }

    public UserMemoryBean getUserMemoryBean() {
        return memory.getBean();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        memory.restore(initUserMemoryBean());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        memory.changed(e.getProperty().getName());
    }
}
