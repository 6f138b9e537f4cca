// Stand-in for the maker's shared library: a business model row (emr_bizmodel) with its dimensions.
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.D;

public class BizModelBean extends AbstractBizModelBean {

    private final Long id;
    private final String number;
    private final String name;
    private final String type;
    private final String cube;
    private final long dataModelId;

    public BizModelBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.type = row.getDynamicObjectType().getProperties().containsKey("type") ? row.getString("type") : null;
        this.cube = row.getDynamicObjectType().getProperties().containsKey("cube") ? row.getString("cube") : null;
        this.dataModelId = row.getDynamicObjectType().getProperties().containsKey("datamodel")
                ? D.l(row.get("datamodel")) : 0L;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    /** type "union": a model combined from others. */
    public boolean isUnion() {
        return "union".equalsIgnoreCase(type);
    }

    /** type "ext": an extended multi-dimensional model. */
    public boolean isExtMultiModel() {
        return "ext".equalsIgnoreCase(type);
    }

    /** type "mddx": a model answered by multi-dimensional queries. */
    public boolean isMddx() {
        return "mddx".equalsIgnoreCase(type);
    }

    public String getCube() {
        return cube;
    }
}
