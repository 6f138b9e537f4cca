/*
 * Lets the user pick a link and hands it back to the calling form. The F7 on the link field lists
 * only records with source_app "epm" and asks the opened form to auto-create a connector and data
 * source. The confirm toolbar item returns the chosen link's id as a string and closes.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class LinkSelectPlugin extends AbstractBaseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addBasedataListener("link");
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.setCustomParam("source_app", "epm");
        formShowParameter.setCustomParam("autoCreateIscxConnector", true);
        formShowParameter.setCustomParam("autoCreateDataSource", true);

        // This filter limits the selectable links to those whose source_app is "epm".
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("source_app", "=", "epm"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("confirm".equals(itemKey)) {
            {
                DynamicObject link = (DynamicObject)this.getModel().getValue("link");
                // With no link chosen, confirm does nothing and the form stays open.
                if (link != null){
                    this.getView().returnDataToParent(link.getString("id"));
                    this.getView().close();
                }
            }
        }

    }

}
