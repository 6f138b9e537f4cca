// Stand-in for the maker's shared library: the base of the suite's report form plug-ins.
package kd.epm.epbs.formplugin.common.reportform;

import java.util.EventObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.formplugin.UserMemorySupport;

public abstract class EpbsAbstractReportFormPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, LeftTreeSearch, UserMemorySupport.Host {

    private final UserMemorySupport memory = new UserMemorySupport(this);

    public UserMemoryBean getUserMemoryBean() {
        return memory.getBean();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        memory.restore(initUserMemoryBean());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        memory.changed(e.getProperty().getName());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
