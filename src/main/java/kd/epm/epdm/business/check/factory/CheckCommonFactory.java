/*
 * Supplies a member service as a lambda that looks up the epml_dimmember rows of one model and
 * dimension and returns their number values, sorted by number.
 */
package kd.epm.epdm.business.check.factory;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;

/**
 * The services of the applications an org structure plan belongs to.
 */
public class CheckCommonFactory {

    public static ICheckMsService getMsService(AppTypeEnum appType) {
        // A new service is built per call; each invocation runs one query, and an empty result
        // gives an empty list, never null.
        return dto -> QueryServiceHelper.query("epml_dimmember", "number",
                new QFilter("model", "=", dto.getModelId()).and("dimension", "=", dto.getDimNumber()).toArray(), "number")
                .stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * An application's member service.
     */
    public interface ICheckMsService {
        List<String> invokeQueryProcssMember(QueryMemberDTO dto);
    }
}
