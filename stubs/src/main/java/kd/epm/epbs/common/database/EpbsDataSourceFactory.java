// Stand-in for the maker's shared library: data source kinds of the routes (all routes reach the embedded database).
package kd.epm.epbs.common.database;

public final class EpbsDataSourceFactory {

    private EpbsDataSourceFactory() {
    }

    public static boolean isClickhouse(String route) {
        return false;
    }
}
