// Stand-in for the maker's shared library: the remembered selections of one user on one page.
package kd.epm.epbs.common.user;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserMemoryBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final UserMemoryProp prop;
    private final Map<String, JSONObject> json = new LinkedHashMap<>();

    public UserMemoryBean(String key, String modelSign) {
        this.key = key;
        this.prop = new UserMemoryProp(modelSign);
    }

    /** The user and page the memory belongs to. */
    public String getKey() {
        return key;
    }

    public UserMemoryProp getProp() {
        return prop;
    }

    /** The remembered JSON of a control key; null when nothing is remembered. */
    public JSONObject getSrcJson(String controlKey) {
        JSONObject j = json.get(controlKey);
        return j == null ? null : (JSONObject) j.clone();
    }

    public void replaceJson(String controlKey, JSONObject value) {
        if (value == null) {
            json.remove(controlKey);
        } else {
            json.put(controlKey, (JSONObject) value.clone());
        }
    }

    Map<String, JSONObject> all() {
        return json;
    }
}
