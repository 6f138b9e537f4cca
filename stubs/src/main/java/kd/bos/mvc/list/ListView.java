// Host stand-in: the view of a list form.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostView;
import kd.bos.host.Client;
import kd.bos.list.BillList;

public class ListView extends HostView {

    public ListView(Client client, FormShowParameter param, JSONObject meta, String entityId) {
        super(client, param, meta, entityId);
    }

    public BillList getBillList() {
        return (BillList) getControl("billlistap");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    public void clearSelection() {
        getBillList().clearSelection();
    }

    public String getBillFormId() {
        return getEntityId();
    }
}
