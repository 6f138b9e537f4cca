// Stand-in for the maker's shared library: schedules of background jobs, kept as records (sch_schedule).
package kd.epm.epbs.common.util;

import java.util.List;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;

public final class ScheduleUtil {

    private static final String SCHEDULE = "sch_schedule";

    private ScheduleUtil() {
    }

    /** The id of the schedule of a job number; null when none is kept. */
    public static Object getScheduleIdByJobNumber(String jobNumber) {
        if (Metadata.form(SCHEDULE) == null) {
            return null;
        }
        List<DynamicObject> rows = Store.query(SCHEDULE, new QFilter("jobnumber", "=", jobNumber));
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).getPkValue());
    }

    public static void deleteSchedule(List<String> scheduleIds) {
        if (Metadata.form(SCHEDULE) != null) {
            Store.delete(SCHEDULE, scheduleIds);
        }
    }

    /** The task definition of a job class: its number serves as its id. */
    public static String createTaskDefine(String number, String className, String appId) {
        return number;
    }

    /** The schedule page: the kept schedule in edit status, or a new one for the job. */
    public static BillShowParameter openSchedulePage(Object scheduleId, String name, JobInfo jobInfo, Object option) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(SCHEDULE);
        p.setCaption(name);
        if (scheduleId != null) {
            p.setPkId(scheduleId);
            p.setStatus(OperationStatus.EDIT);
        } else {
            p.setStatus(OperationStatus.ADDNEW);
            p.setCustomParam("jobinfo", jobInfo);
        }
        return p;
    }
}
