// Stand-in for the maker's shared library: the base of the suite's form plug-ins.
package kd.epm.epbs.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin {

    public <T> T getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }
}
