package kd.epm.epdm.business.dataperm;

/**
 * Data-permission handler of the EPDM business records (tasks and the like); the permission service applies its
 * rules, this product adds none of its own.
 */
public class EpdmBizDataPermHandler {
}
