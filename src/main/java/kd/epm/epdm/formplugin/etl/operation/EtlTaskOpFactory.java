/*
 * Maps an operation key to the deploy operation that handles it, where the edit-form variant is a
 * subclass of the list one.
 */
package kd.epm.epdm.formplugin.etl.operation;

/**
 * Creates the ETL task operation of a key: "deploy" (list) or "deployOnEdit" (edit form).
 */
public class EtlTaskOpFactory {

    private EtlTaskOpFactory() {
    }

    public static EltTaskDeployOp getEtlTaskOperation(String key) {
        if ("deployOnEdit".equals(key)) {
            return new EltTaskDeploy4EditOp();
        }
        if ("deploy".equals(key)) {
            return new EltTaskDeployOp();
        }
        // Any other key, including null, fails at once rather than returning null.
        throw new IllegalArgumentException("Unknown ETL task operation: " + key);
    }
}
