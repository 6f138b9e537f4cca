// Stand-in for the maker's shared library: the database route of each app.
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

public enum AppDBRouteEnum {
    EPBS("epm");

    private final String route;

    AppDBRouteEnum(String route) {
        this.route = route;
    }

    public DBRoute getDbRoute() {
        return new DBRoute(route);
    }
}
