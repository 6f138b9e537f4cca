/*
 * Hands out one shared DIDataQueryService; the isSrc argument does not change the result, since
 * both sides use the same tables.
 */
package kd.epm.epdm.business.di.service;

/** The query service of a data-integration run's detail rows (source and target side share the tables). */
public final class DIDataQueryFactory {

    private static final DIDataQueryService SERVICE = new DIDataQueryService();

    private DIDataQueryFactory() {
    }

    public static DIDataQueryService getDataQueryService(String isSrc) {
        return SERVICE;
    }
}
