/*
 * Drives the runtime variable dialog epdm_im_var_ps_run directly, opening it with a rowId and a
 * name. The tests check that it shows the stored variable values and that btnok1 saves the task
 * row and returns true.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class IntegratedModeVariableConfigRuntimePluginTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/im-model.json");
    }

    @Test
    public void loadShowsTheStoredVariables() {
        String out = s.run("open epdm_im_var_ps_run {\"rowId\":900L,\"name\":\"组合模型1\"}\nmodel");
        assertTrue(out, out.contains("value: scheme 组合模型1"));
        assertTrue(out, out.contains("entryentity[0].value 2026-01"));
    }

    @Test
    public void runStoresTheValuesAndExecutes() {
        // Row 0 gets the new value before btnok1, so the output shows task 900 saved and then the
        // true return, in that order.
        String out = s.run("open epdm_im_var_ps_run {\"rowId\":900L,\"name\":\"组合模型1\"}\nsetrow entryentity 0 value 2026-03\nclick btnok1\nrows epdm_undm_task");
        assertTrue(out, out.contains("saved: epdm_undm_task 900\nreturn: true"));
        // Opened for row 1 instead of 900, btnok1 must produce no return line at all.
        out = s.run("open epdm_im_var_ps_run {\"rowId\":1L,\"name\":\"x\"}\nclick btnok1");
        assertTrue(out, !out.contains("return:"));
    }
}
