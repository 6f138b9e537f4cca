// Stand-in for the maker's shared library: restores and remembers the selections a page keeps per user.
package kd.epm.epbs.formplugin;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;

/** The remembered value of a control is kept as {"value": id-or-value} under the control key. */
public final class UserMemorySupport {

    /** The page side of the memory. */
    public interface Host {

        IFormView getView();

        IDataModel getModel();

        /** The field whose value selects the page's model (remembered per user); null for none. */
        default String getModelSign() {
            return null;
        }

        /** The user's remembered selections of the page; null when the page remembers nothing. */
        default UserMemoryBean initUserMemoryBean() {
            return getModelSign() == null ? null : UserQuerySelectHelper.get(getView(), getModelSign(), F7ParamContext::new);
        }

        default boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
            return true;
        }

        default void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        }
    }

    private final Host host;
    private UserMemoryBean bean;
    private boolean restoring;

    public UserMemorySupport(Host host) {
        this.host = host;
    }

    public UserMemoryBean getBean() {
        return bean;
    }

    /** Keeps the bean and puts its remembered values back on the page, model selector first. */
    public void restore(UserMemoryBean memory) {
        this.bean = memory;
        if (memory == null) {
            return;
        }
        for (String key : keys()) {
            JSONObject json = memory.getSrcJson(key);
            if (json != null && json.containsKey("value")) {
                restoring = true;
                try {
                    host.getModel().setValue(key, json.get("value"));
                } finally {
                    restoring = false;
                }
                host.afterChangeUserMemoryKey(new UserMemoryProp.Tree(key), json.get("value"), memory);
            }
        }
    }

    /** Remembers a changed selector value (when the page agrees) and tells the page. */
    public void changed(String key) {
        if (bean == null || restoring || !keys().contains(key)) {
            return;
        }
        Object value = host.getModel().getValue(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        UserMemoryProp.Tree node = new UserMemoryProp.Tree(key);
        if (host.beforeChangeUserMemoryKey(node, value, bean)) {
            JSONObject json = bean.getSrcJson(key);
            json = json == null ? new JSONObject() : json;
            json.put("value", value);
            bean.replaceJson(key, json);
            UserQuerySelectHelper.saveAndCache(bean, host.getView().getPageCache());
            host.afterChangeUserMemoryKey(node, value, bean);
        }
    }

    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        if (bean.getProp().getModelSign() != null) {
            keys.add(bean.getProp().getModelSign());
        }
        keys.addAll(bean.getProp().getF7Fields());
        return keys;
    }
}
