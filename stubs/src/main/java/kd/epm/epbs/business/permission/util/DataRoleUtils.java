// Stand-in for the maker's shared library: reading a permission member out of an entry row.
package kd.epm.epbs.business.permission.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.common.util.D;

public final class DataRoleUtils {

    private DataRoleUtils() {
    }

    /** The member of column col of the row (fields name_dim, number_dim, memberid_dim, entity_dim, scope_dim + col). */
    public static PermDimMemberBean transformMemberBean(DynamicObject row, int col) {
        PermDimMemberBean bean = new PermDimMemberBean();
        bean.setName(value(row, "name_dim" + col));
        bean.setDimnumber(value(row, "number_dim" + col));
        bean.setMemberid(value(row, "memberid_dim" + col));
        bean.setEntityNumber(value(row, "entity_dim" + col));
        bean.setScope(D.i(value(row, "scope_dim" + col)));
        return bean;
    }

    private static String value(DynamicObject row, String field) {
        return row != null && row.getDynamicObjectType().getProperties().containsKey(field) ? D.s(row.get(field)) : null;
    }
}
