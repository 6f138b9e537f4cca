/*
 * Unchecked exception that carries only a message; checkBeforeRun throws it to stop a run and
 * surface the warning text.
 */
package kd.epm.epdm.business.etl.exception;

/**
 * An ETL task that cannot run as configured.
 */
public class EtlRunException extends RuntimeException {
    public EtlRunException(String message) {
        super(message);
    }
}
