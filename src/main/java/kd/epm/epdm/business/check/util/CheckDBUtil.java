/*
 * Picks one model's route out of a scenario's routes, giving the empty route when either input is
 * null.
 */
package kd.epm.epdm.business.check.util;

import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * Route lookups of the scenario models.
 */
public class CheckDBUtil {
    public static IFormRouteBean searchFormRouteBean(SceneRouteBean routeBean, CheckMainModelTypeEnum type) {
        // The null check avoids a lookup on a missing bean; what getRoute returns for an absent
        // type is up to the bean.
        return routeBean == null || type == null ? MainModelRouteBean.EMPTYROUTE : routeBean.getRoute(type);
    }
}
