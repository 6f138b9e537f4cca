/*
 * Builds the query filter on one check scenario's objects from the EPML grants. Both public entry
 * points return the same filter, wrapped in PermFilter.
 */
package kd.epm.epdm.business.dataperm;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * Data permissions of the check scenario's objects: the EPML rows of the permission page (epbs_dataperm, model = the
 * scenario). Objects of an entity no row of the scenario names are open to everyone; otherwise the user sees those
 * granted to him with the use right ("write"), which the page offers for both levels.
 */
public class EpmlBizDataPermHelper {

    public static PermFilter getQfitler2ReadWrite(Long scenarioId, String entity) {
        return filter(scenarioId, entity);
    }

    public static PermFilter getQfitler2Manager(Long scenarioId, String entity) {
        return filter(scenarioId, entity);
    }

    private static PermFilter filter(Long scenarioId, String entity) {
        // A null scenario is looked up as model 0.
        Set<Long> ids = BizDataPermService.INSTANCE.getPermMembers(AppTypeEnum.EPML.getAppNum(),
                scenarioId == null ? 0L : scenarioId, entity, DataPermTypeEnum.READ_WRITE);
        // Null from the lookup gives id is not null, which matches every record; a returned set,
        // even an empty one, limits the records to those ids.
        return new PermFilter(ids == null ? new QFilter("id", "is not null", null) : new QFilter("id", "in", ids));
    }

    /**
     * A permission filter.
     */
    public static class PermFilter {
        private final QFilter filter;

        /**
         * Package-private, so only this package creates filters.
         */
        PermFilter(QFilter filter) {
            this.filter = filter;
        }

        public QFilter qFilter() {
            return filter;
        }
    }
}
