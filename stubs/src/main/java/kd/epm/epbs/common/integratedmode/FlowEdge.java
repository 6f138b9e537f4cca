// Stand-in for the maker's shared library: an edge between two nodes of an integrated-model flow.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class FlowEdge implements Serializable {

    private static final long serialVersionUID = 1L;

    private String source;
    private String target;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
