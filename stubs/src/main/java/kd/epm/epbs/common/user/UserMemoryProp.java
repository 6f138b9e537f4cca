// Stand-in for the maker's shared library: which selections of a page are remembered per user.
package kd.epm.epbs.common.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserMemoryProp implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelSign;
    private List<String> f7Fields = new ArrayList<>();

    public UserMemoryProp(String modelSign) {
        this.modelSign = modelSign;
    }

    public String getModelSign() {
        return modelSign;
    }

    public List<String> getF7Fields() {
        return f7Fields;
    }

    public void setF7Fields(List<String> f7Fields) {
        this.f7Fields = new ArrayList<>(f7Fields);
    }

    /** One remembered control. */
    public static class Tree implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String controlKey;

        public Tree(String controlKey) {
            this.controlKey = controlKey;
        }

        public String getControlKey() {
            return controlKey;
        }
    }
}
