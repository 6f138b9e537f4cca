// Stand-in for the maker's shared library: a query of a physical table on a route.
package kd.epm.epbs.business.mservice;

public class BizTableRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private String table;
    private String dbRout;

    public BizTableRequest() {
    }

    public BizTableRequest(String table, String dbRout, Object option) {
        this.table = table;
        this.dbRout = dbRout;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }
}
