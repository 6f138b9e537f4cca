package kd.epm.epdm.formplugin.etl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Client;
import kd.bos.host.Store;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class DataQueryUtilTest {

    /** The integration service refuses the first deploys; the deploy is tried again up to retry times. */
    @Test
    public void deployIsRetriedUntilTheServiceAcceptsIt() {
        Client.start("seed/etl-task.json");
        DynamicObject task = Store.load("epdm_etl_task", 501L);
        assertNull(DataQueryUtil.deployOneWithRetry(task, ETLStatusEnum.Deployed, refusing(3), 3));
        assertNotNull(DataQueryUtil.deployOneWithRetry(task, ETLStatusEnum.Deployed, refusing(2), 3));
        assertEquals(true, Store.load("iscx_data_flow", 501L).getBoolean("enable"));
    }

    private static IscxService refusing(int times) {
        return new IscxService() {
            private int calls;

            @Override
            public Map<String, Object> deploy(long taskId, FlowType type) {
                return ++calls <= times ? null : super.deploy(taskId, type);
            }
        };
    }
}
