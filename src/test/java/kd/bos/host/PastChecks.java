/*
 * Opens a form through the client's openPastChecks, for tests that start after the pre-open checks
 * have passed.
 */
package kd.bos.host;

/** Opens a form past its pre-open checks (the licence): tests of the jobs behind them begin there. */
public final class PastChecks {

    private PastChecks() {
    }

    public static String open(Client client, String formId, String paramsJson) {
        return client.openPastChecks(formId, paramsJson);
    }
}
