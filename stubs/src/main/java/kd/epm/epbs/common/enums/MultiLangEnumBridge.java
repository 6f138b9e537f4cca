// Stand-in for the maker's shared library: a translatable text with its resource key.
package kd.epm.epbs.common.enums;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description) {
        this(description, null, null);
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        this.args = args == null ? new Object[0] : args;
    }

    /** The text in the current language, formatted with the arguments. */
    public String loadKDString() {
        if (resourceID == null) {
            return args.length == 0 ? description : String.format(description, args);
        }
        return ResManager.loadKDString(description, resourceID, systemType, args);
    }

    public LocaleString getLocaleString() {
        return new LocaleString(loadKDString());
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
