// Stand-in for the maker's shared library: imports a packaged row (insert or update by id).
package kd.epm.epbs.business.dataimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class FileResourceImportHelper {

    private FileResourceImportHelper() {
    }

    public static void importByDynamic(DynamicObject row, String entityName) {
        Store.save(row);
    }
}
