// Stand-in for the maker's shared library: kinds of data-model resource.
package kd.epm.epbs.common.enums.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Store;

public enum ResourceTypeEnum {
    DataTable("DataTable", "数据表", "epdm_dm_table"),
    DataEntity("DataEntity", "数据实体", "epdm_dm_entity"),
    DataView("DataView", "数据视图", "epdm_dm_view"),
    DataStruct("DataStruct", "数据结构", "epdm_dm_struct"),
    DataComb("DataComb", "组合模型", "epdm_integrated_mode");

    private final String number;
    private final String name;
    private final String editFormId;

    ResourceTypeEnum(String number, String name, String editFormId) {
        this.number = number;
        this.name = name;
        this.editFormId = editFormId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ResourceTypeEnum_" + ordinal(), "epm-epbs-common");
    }

    public String getEditFormId() {
        return editFormId;
    }

    /** The type of a number (or of the id of its iscx_resource_type row), ignoring case; null if none. */
    public static ResourceTypeEnum get(String number) {
        for (ResourceTypeEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        DynamicObject type = number != null && number.matches("\\d+") ? Store.load("iscx_resource_type", Long.valueOf(number)) : null;
        return type == null ? null : get(type.getString("number"));
    }
}
