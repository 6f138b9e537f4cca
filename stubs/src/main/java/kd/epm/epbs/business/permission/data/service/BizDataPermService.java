// Stand-in for the maker's shared library: data permission on business records.
package kd.epm.epbs.business.permission.data.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.D;

/**
 * Answers from the rows of the permission page (epbs_dataperm: one row a cell; tab "user"/"role" and subject say
 * whom the row grants, read/write the level). An entity no row names is open to everyone.
 */
public enum BizDataPermService {
    INSTANCE;

    private static final String PERM = "epbs_dataperm";

    /**
     * The records the user may see; null means no restriction. Custom param "creator_id" (a Map entry naming the
     * creator field, e.g. "creater_id") adds the user's own records of "bizNum".
     */
    public Collection<Long> getBizRecords(BizTreeListPermContext context, Object option) {
        Set<Long> ids = getPermMembers(null, null, context.getBizEntity(), context.getPermType());
        if (ids != null && context.getCustomParam() instanceof Map) {
            Map<?, ?> param = (Map<?, ?>) context.getCustomParam();
            Object creator = param.get("creator_id");
            if (creator != null) {
                String entity = param.get("bizNum") == null ? context.getBizEntity() : param.get("bizNum").toString();
                QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(creator.toString().replaceAll("_id$", ""),
                        "=", RequestContext.get().getCurrUserId())}).forEach(r -> ids.add(r.getLong("id")));
            }
        }
        return ids;
    }

    /**
     * The member ids of the entity granted to the current user (directly or through his roles, epbs_roleuser) at the
     * level asked (READ_WRITE needs "write"; READ takes either); null when no row of the app/model names the entity.
     * A null app or model means any.
     */
    public Set<Long> getPermMembers(String app, Long model, String entity, DataPermTypeEnum permType) {
        QFilter scope = new QFilter("entitynumber", "=", entity);
        if (app != null) {
            scope.and("app", "=", app);
        }
        if (model != null) {
            scope.and("model", "=", model);
        }
        if (!QueryServiceHelper.exists(PERM, scope.toArray())) {
            return null;
        }
        long user = RequestContext.get().getCurrUserId();
        QFilter who = new QFilter("tab", "=", "user").and("subject", "=", user);
        List<Long> roles = new ArrayList<>();
        if (Metadata.form("epbs_roleuser") != null) {
            QueryServiceHelper.query("epbs_roleuser", "role", new QFilter[]{new QFilter("user", "=", user)})
                    .forEach(r -> roles.add(r.getLong("role")));
        }
        if (!roles.isEmpty()) {
            who.or(new QFilter("tab", "=", "role").and("subject", "in", roles));
        }
        QFilter level = new QFilter("write", "=", true);
        if (permType == DataPermTypeEnum.READ) {
            level.or("read", "=", true);
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject cell : QueryServiceHelper.query(PERM, "memberid", new QFilter[]{scope, who, level})) {
            ids.add(D.l(cell.get("memberid")));
        }
        return ids;
    }
}
