// Stand-in for the maker's shared library: the scheduled task that stores an integrated model's rows.
package kd.epm.epbs.business.dataengine;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.host.Out;
import kd.bos.schedule.executor.AbstractTask;

public class UnModelPersistenceTask extends AbstractTask {

    /** Runs the storage of the data model named by "dataModelId" (recorded; the flow engine runs elsewhere). */
    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        Out.line("log", "persist " + params.get("dataModelId"));
    }
}
