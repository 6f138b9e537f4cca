// Stand-in for the maker's shared library: which apps' models an app may use.
package kd.epm.epbs.business.bd.model;

public final class ModelListHelper {

    private ModelListHelper() {
    }

    /** An app uses its own models. */
    public static String[] getModelEffectiveApps(String srcAppType) {
        return srcAppType == null ? new String[0] : new String[] {srcAppType};
    }
}
