/*
 * Lets the user edit the variable settings stored on one storage scheme record at runtime,
 * building on the inherited variable config page. On new data the opener's "name" parameter is
 * written into the scheme field. A change to that field reloads the saved list from the record and
 * rebuilds the table through the parent. Pressing BTN_OK serializes the table's configs to JSON on
 * the record, hands it to IntegratedModeHelper.execute, returns true to the parent and closes the
 * form.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;

/**
 * 变量运行时配置
 */
public class IntegratedModeVariableConfigRuntimePlugin extends IntegratedModeVariableConfigPlugin {

    private final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeVariableConfigRuntimePlugin.class);

    /**
     * SCHEME is both the field that receives the opener's name and the property whose change
     * triggers a reload; BTN_OK is the confirm button handled here rather than by the parent.
     */
    final static String SCHEME = "scheme";
    final static String BTN_OK = "btnok1";

    @Override
    public void initialize() {
        // Only BTN_OK is registered, and the parent's initialize is not invoked from this
        // override.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = getModel();
        // Map.get yields null when the opener passed no "name", so the field is then set to null.
        model.setValue(SCHEME, getView().getFormShowParameter().getCustomParams().get("name"));
        
    }

    @Override
    protected void ok() {
        // 保存
        List<IMVariableConfig> configs = getConfigs();

        // 保存到数据库
        String id = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("rowId", "").toString();
        // The rowId parameter goes through its string form before IDUtils.toLong; when it is
        // absent the empty string is what gets converted.
        EPDM_UNDM_TASK storageSchemeById = IntegratedModeUtils.getStorageSchemeById(IDUtils.toLong(id));
        // With no matching scheme, nothing is saved, nothing is returned and the form stays open.
        if(storageSchemeById==null) return;

        // The whole config list replaces varcfg as a single JSON string, so rows removed from the
        // table disappear from the stored value too.
        storageSchemeById.setVarcfg(JSONUtils.toString(configs));
        IntegratedModeHelper.execute(storageSchemeById, IDUtils.toLong(id));

        // 返回父页面并关闭
        getView().returnDataToParent(true);
        // The parent receives true before the form closes.
        getView().close();
    }

    /**
     * Returns an empty list when the scheme is missing or its varcfg is empty, and otherwise
     * returns the JSON parse of varcfg.
     */
    @Override
    protected List<IMVariableConfig> initConfig() {
        // 从数据库加载
        Long rowId = (Long) getView().getFormShowParameter().getCustomParams().getOrDefault("rowId", 0L);
        EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageSchemeById(IDUtils.toLong(rowId));
        List<IMVariableConfig> configs = new ArrayList<>(0);
        if(storageScheme!=null){
            // 解析
            if(StringUtils.isNotEmpty(storageScheme.getVarcfg())) {
                configs = JSONUtils.parseArray(storageScheme.getVarcfg(), IMVariableConfig.class);
            }
        }
        return configs;
    }
    


    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();
        // Only the scheme field reloads from storage and rebuilds the table; every other property
        // goes to the parent's handling.
        if(SCHEME.equals(key)){
            List<IMVariableConfig> configs ;
            configs = initConfig();
            super.initializeTable(configs);
            return;
        }else{
            super.propertyChanged(e);
        }
    }

    @Override
    public void click(EventObject evt) {
		String item = ((Control) evt.getSource()).getKey();
        // BTN_OK saves through this class's ok, and any other key is left to the parent's click.
        if (item.equals(BTN_OK)) {
            this.ok();
        }else{
		    super.click(evt);
        }
	}
}
