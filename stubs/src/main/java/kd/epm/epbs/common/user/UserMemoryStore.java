// Stand-in for the maker's shared library: where the remembered selections live (table t_epbs_usermemory of the store).
package kd.epm.epbs.common.user;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class UserMemoryStore {

    private static final DBRoute ROUTE = new DBRoute("epm");

    private UserMemoryStore() {
    }

    public static synchronized UserMemoryBean load(String key, String modelSign) {
        create();
        String json = DB.query(ROUTE, "select fjson from t_epbs_usermemory where fkey = ?", new Object[] {key},
                rs -> rs.next() ? rs.getString(1) : null);
        UserMemoryBean bean = new UserMemoryBean(key, modelSign);
        if (json != null) {
            JSON.parseObject(json).forEach((k, v) -> bean.replaceJson(k, (JSONObject) v));
        }
        return bean;
    }

    public static synchronized void save(UserMemoryBean bean) {
        create();
        Map<String, JSONObject> all = bean.all();
        DB.execute(ROUTE, "delete from t_epbs_usermemory where fkey = ?", new Object[] {bean.getKey()});
        DB.execute(ROUTE, "insert into t_epbs_usermemory (fkey, fjson) values (?, ?)",
                new Object[] {bean.getKey(), JSON.toJSONString(all)});
    }

    private static void create() {
        DB.execute(ROUTE, "create table if not exists t_epbs_usermemory (fkey varchar(200) primary key, fjson clob)");
    }
}
