// Stand-in for the maker's shared library: the result of checking an expression.
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

public class ValidationResult {

    private final String errorMessage;

    public ValidationResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isInvalid() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
