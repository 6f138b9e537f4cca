package kd.epm.epdm.business.check.model.orgstruct;

/**
 * A unit of work run by CheckCommonServiceHelper on a thread pool.
 */
public abstract class OrgOrientGraphTaskNode {
}
