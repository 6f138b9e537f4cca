// Stand-in for the maker's shared library: file downloads.
package kd.epm.epbs.common.excelimport;

import kd.bos.form.IFormView;
import kd.bos.host.Out;

public final class POIUtils {

    private POIUtils() {
    }

    public static void downloadFile(IFormView view, String url) {
        Out.line("download", url);
    }
}
