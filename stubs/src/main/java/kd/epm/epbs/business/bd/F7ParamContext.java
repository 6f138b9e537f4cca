// Stand-in for the maker's shared library: the parameters of a model F7.
package kd.epm.epbs.business.bd;

import java.io.Serializable;

public class F7ParamContext implements Serializable {

    private static final long serialVersionUID = 1L;
}
