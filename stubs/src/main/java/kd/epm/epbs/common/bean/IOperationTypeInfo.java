// Stand-in for the maker's shared library: an operation named in the operation log.
package kd.epm.epbs.common.bean;

public interface IOperationTypeInfo {

    /** The operation key written to the log. */
    default String opCode() {
        return String.valueOf(this);
    }

    /** The operation name written to the log. */
    default String opName() {
        return opCode();
    }
}
