/*
 * Keeps one route per model type in an EnumMap and answers an unset type with
 * MainModelRouteBean.EMPTYROUTE instead of null, so callers can test for it by identity.
 */
package kd.epm.epdm.business.check.model.scene;

import java.util.EnumMap;
import java.util.Map;

import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * The routes of the models of a check scenario.
 */
public class SceneRouteBean {
    private final Map<CheckMainModelTypeEnum, MainModelRouteBean> routes = new EnumMap<>(CheckMainModelTypeEnum.class);

    public void put(CheckMainModelTypeEnum type, MainModelRouteBean route) {
        // A second put for the same type replaces the first.
        routes.put(type, route);
    }

    public MainModelRouteBean getRoute(CheckMainModelTypeEnum type) {
        return routes.getOrDefault(type, MainModelRouteBean.EMPTYROUTE);
    }

    public MainModelRouteBean getElimRouteBean() {
        return getRoute(CheckMainModelTypeEnum.ELIMINATE);
    }
}
