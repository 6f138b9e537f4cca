/*
 * The kind of input that getOpEnum combines with a key and a form to pick an op.
 */
package kd.epm.epdm.business.datamodel.oplistener;

/** Kind of input dispatched to the integrated-model listeners. */
public enum OpType {
    CLICK, EVENT, CALLBACK, CONFIRM
}
