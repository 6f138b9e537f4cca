// Stand-in for the maker's shared library: the rows of a permission tab and the columns they fill.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;

public class TabManagerBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AuthSetRowBean authSetRowBean = new AuthSetRowBean();
    private final List<TabRowBean> tabRowBeans = new ArrayList<>();

    public AuthSetRowBean getAuthSetRowBean() {
        return authSetRowBean;
    }

    public List<TabRowBean> getTabRowBeans() {
        return tabRowBeans;
    }

    /** The columns (dimensions) of the tab. */
    public static class AuthSetRowBean implements Serializable {

        private static final long serialVersionUID = 1L;

        private final List<AuthSetDetailBean> details = new ArrayList<>();

        public List<AuthSetDetailBean> getDetails() {
            return details;
        }
    }
}
