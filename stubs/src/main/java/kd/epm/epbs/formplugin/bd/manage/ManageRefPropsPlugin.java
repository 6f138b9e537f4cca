// Stand-in for the maker's shared library: the dialog that picks properties of an entity ("RefProps"/"RefPropNames").
package kd.epm.epbs.formplugin.bd.manage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.form.FormOpener;

/** Form "epbs_managerefprops": ticks (field "selected", entry "entryentity") pick properties of "entityNumber". */
public class ManageRefPropsPlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "epbs_managerefprops";

    public static void openF7(AbstractFormPlugin plugin, String caption, String entityNumber, List<String> selected,
            String callbackId, boolean multi) {
        openF7(plugin, caption, entityNumber, selected, callbackId, multi, null);
    }

    public static void openF7(AbstractFormPlugin plugin, String caption, String entityNumber, List<String> selected,
            String callbackId, boolean multi, Map<String, Object> params) {
        Map<String, Object> all = params == null ? new HashMap<>() : new HashMap<>(params);
        all.put("entityNumber", entityNumber);
        all.put("selected", selected == null ? new ArrayList<>() : new ArrayList<>(selected));
        all.put("multi", multi);
        FormOpener.showForm(plugin, FORM_ID, caption, all, callbackId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entity = getView().getFormShowParameter().getCustomParam("entityNumber");
        List<String> selected = getView().getFormShowParameter().getCustomParam("selected");
        List<IDataEntityProperty> props = new ArrayList<>();
        MetadataServiceHelper.getDataEntityType(entity).getProperties().forEach(props::add);
        getModel().batchCreateNewEntryRow("entryentity", props.size());
        for (int i = 0; i < props.size(); i++) {
            getModel().setValue("number", props.get(i).getName(), i);
            getModel().setValue("selected", selected != null && selected.contains(props.get(i).getName()), i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            List<String> numbers = new ArrayList<>();
            getModel().getEntryEntity("entryentity").forEach(row -> {
                if (row.getBoolean("selected")) {
                    numbers.add(row.getString("number"));
                }
            });
            Map<String, Object> result = new HashMap<>();
            result.put("RefProps", numbers);
            result.put("RefPropNames", new ArrayList<>(numbers));
            getView().returnDataToParent(result);
            getView().close();
        }
    }
}
