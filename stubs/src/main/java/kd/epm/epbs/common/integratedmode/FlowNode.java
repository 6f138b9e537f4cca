// Stand-in for the maker's shared library: a node of an integrated-model flow being built.
package kd.epm.epbs.common.integratedmode;

public class FlowNode extends FlowNodeSerialize {

    private static final long serialVersionUID = 1L;
}
