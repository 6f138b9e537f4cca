// Stand-in for the maker's shared library: the licence check of the suite's pages.
package kd.epm.epbs.formplugin;

import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.license.EpbsLicenseService;

public interface EpbsBaseFunction {

    AbstractFormPlugin getPlugin();

    default void setValue(String key, Object value) {
        getPlugin().getModel().setValue(key, value);
    }

    /** Asks the licence service; the page does not open without a licence. */
    default void licenseCheck(PreOpenFormEventArgs e) {
        String refusal = EpbsLicenseService.check(e.getFormShowParameter().getAppId(), e.getFormShowParameter().getFormId());
        if (refusal != null) {
            e.setCancel(true);
            throw new KDBizException(refusal);
        }
    }
}
