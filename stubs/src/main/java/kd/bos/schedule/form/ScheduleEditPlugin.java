// Host stand-in: the platform's schedule page (a job's plan); OK saves it and returns it.
package kd.bos.schedule.form;

import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScheduleEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object job = getView().getFormShowParameter().getCustomParam("jobinfo");
        if (job instanceof JobInfo) {
            getModel().setValue("number", ((JobInfo) job).getNumber());
            getModel().setValue("jobnumber", ((JobInfo) job).getNumber());
            getModel().setValue("taskclass", ((JobInfo) job).getTaskClassname());
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DynamicObject row = getModel().getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[] {row});
            getView().returnDataToParent(row);
            getView().close();
        }
    }
}
