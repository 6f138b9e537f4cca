/*
 * Immutable query key, a model id and a dimension number, which the member service in
 * CheckCommonFactory matches against epml_dimmember rows.
 */
package kd.epm.epdm.business.check.model.orgstruct;

/**
 * Query of the members of one dimension of an org structure plan's model.
 */
public class QueryMemberDTO {
    private final Long modelId;
    private final String dimNumber;

    public QueryMemberDTO(Long modelId, String dimNumber) {
        this.modelId = modelId;
        this.dimNumber = dimNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }
}
