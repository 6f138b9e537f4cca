// Stand-in for the maker's shared library: an operation given by key and name.
package kd.epm.epbs.common.bean;

public class OpCodeInfo implements IOperationTypeInfo {

    private final String key;
    private final String name;

    public OpCodeInfo(String key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public String opCode() {
        return key;
    }

    @Override
    public String opName() {
        return name == null ? key : name;
    }
}
