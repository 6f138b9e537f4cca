package kd.epm.epdm.business.dataperm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data permissions of the check scenario's objects (epml_bizdataperm). Objects of an entity with no
 * permission row in the scenario are open to everyone; otherwise only the listed users see them.
 */
public class EpmlBizDataPermHelper {

    public static PermFilter getQfitler2ReadWrite(Long scenarioId, String entity) {
        return filter(scenarioId, entity, false);
    }

    public static PermFilter getQfitler2Manager(Long scenarioId, String entity) {
        return filter(scenarioId, entity, true);
    }

    private static PermFilter filter(Long scenarioId, String entity, boolean manager) {
        QFilter scope = new QFilter("scenario", "=", scenarioId).and("entity", "=", entity);
        if (!QueryServiceHelper.exists("epml_bizdataperm", scope.toArray())) {
            return new PermFilter(new QFilter("id", "is not null", null));
        }
        scope.and("user", "=", RequestContext.get().getCurrUserId());
        if (manager) {
            scope.and("perm", "=", "manager");
        }
        List<Long> ids = QueryServiceHelper.query("epml_bizdataperm", "dataid", scope.toArray()).stream()
                .map(r -> r.getLong("dataid")).collect(Collectors.toList());
        return new PermFilter(new QFilter("id", "in", ids));
    }

    /**
     * A permission filter.
     */
    public static class PermFilter {
        private final QFilter filter;

        PermFilter(QFilter filter) {
            this.filter = filter;
        }

        public QFilter qFilter() {
            return filter;
        }
    }
}
