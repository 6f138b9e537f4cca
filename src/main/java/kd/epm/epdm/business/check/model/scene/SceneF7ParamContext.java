/*
 * Adds nothing to F7ParamContext; its no-argument constructor only calls the parent's.
 */
package kd.epm.epdm.business.check.model.scene;

import kd.epm.epbs.business.bd.F7ParamContext;

/**
 * The check scenario F7 (epml_checkscenario) used by the report user memory.
 */
public class SceneF7ParamContext extends F7ParamContext {
    public SceneF7ParamContext() {
        super();
    }
}
