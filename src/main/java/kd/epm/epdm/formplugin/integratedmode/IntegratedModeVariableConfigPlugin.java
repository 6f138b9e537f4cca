/*
 * Edits the variables of an integrated-mode data model. On new data, the entry is filled from the
 * JSON list passed in the json custom parameter. On OK, the entry rows are read back in order and
 * serialized to JSON. That JSON is stored as the varcfg of the model's storage scheme, returned to
 * the parent, and the page closes.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 变量配置: one entry row per variable of the model; OK stores the values on the model's storage scheme.
 */
public class IntegratedModeVariableConfigPlugin extends AbstractFormPlugin {

    static final String ENTRY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Only btnok is registered, so click() handles no other control.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The entry is built from the passed variables, not from the saved scheme.
        initializeTable(initConfig());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            ok();
        }
    }

    /** Stores the edited variables on the model's scheme and returns them to the parent. */
    protected void ok() {
        // A missing datamodel parameter becomes "0" before the scheme is looked up.
        String dataModelId = getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString();
        EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageScheme(dataModelId);
        String json = JSONUtils.toString(getConfigs());
        task.setVarcfg(json);
        // The scheme is saved before the JSON is returned, so the parent receives only values that
        // are already stored.
        IntegratedModeUtils.saveOrUpdateByLinkedModeId(task);
        getView().returnDataToParent(json);
        getView().close();
    }

    /** The variables sent by the designer (custom param "json"). */
    protected List<IMVariableConfig> initConfig() {
        Object json = getView().getFormShowParameter().getCustomParams().get("json");
        // A missing or empty parameter gives an empty entry.
        if (json == null || StringUtils.isEmpty(json.toString())) {
            return new ArrayList<>(0);
        }
        return JSONUtils.parseArray(json.toString(), IMVariableConfig.class);
    }

    /** The variables as edited in the entry. */
    public List<IMVariableConfig> getConfigs() {
        List<IMVariableConfig> configs = new ArrayList<>();
        // Only number, name and value are read back, one config per row in entry order.
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            IMVariableConfig config = new IMVariableConfig();
            config.setNumber(row.getString("number"));
            config.setName(row.getString("name"));
            config.setValue(row.getString("value"));
            configs.add(config);
        }
        return configs;
    }

    /** Fills the entry with one row per variable. */
    public void initializeTable(List<IMVariableConfig> configs) {
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        // Clearing first leaves only the passed variables in the entry.
        rows.clear();
        for (IMVariableConfig config : configs) {
            DynamicObject row = rows.addNew();
            row.set("number", config.getNumber());
            row.set("name", config.getName());
            row.set("value", config.getValue());
        }
        // Without this refresh, the client would not show the new rows.
        getView().updateView(ENTRY);
    }
}
