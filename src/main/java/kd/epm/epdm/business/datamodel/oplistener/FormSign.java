/*
 * Tells getOpEnum which form is dispatching. ModelAdd accepts only its OK click.
 */
package kd.epm.epdm.business.datamodel.oplistener;

/** The integrated-model form a dispatcher serves. */
public enum FormSign {
    ModelEdit, ModelAdd
}
