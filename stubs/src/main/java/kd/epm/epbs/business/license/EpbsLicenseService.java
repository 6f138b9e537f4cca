// Stand-in for the maker's shared library: the licence service. No licence is ever granted here.
package kd.epm.epbs.business.license;

import kd.bos.dataentity.resource.ResManager;

public final class EpbsLicenseService {

    private EpbsLicenseService() {
    }

    /** The refusal text for the app's page; this service holds no licence, so it always refuses. */
    public static String check(String appId, String formId) {
        return ResManager.loadKDString("当前用户没有该应用的许可，请联系管理员。", "EpbsLicenseService_0", "epm-epbs-business");
    }
}
