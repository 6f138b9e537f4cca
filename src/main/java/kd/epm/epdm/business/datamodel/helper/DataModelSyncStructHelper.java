/*
 * Maps the four sync catalogs to their app numbers and builds a DataStruct resource from the
 * dimensions of a multi-dimensional model. syncStruct settles the model and business-model
 * numbers, then asks the app's open API for the dimensions. Each dimension becomes a text field,
 * and a decimal "value" field is added at the end. The result is saved through
 * ResEditorUtil.saveEpmResource, which creates or overwrites by number. Missing input, a failed
 * dimension query and an empty dimension list come back as messages instead of exceptions.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.api.AppOpenApiHelper;

/**
 * Builds data models from the structure of a multi-dimensional model.
 */
public class DataModelSyncStructHelper {

    /**
     * @return the app of one of the four sync catalogs, or null
     */
    public static String getAppNum(String catalogNodeId) {
        // D.l turns the id text into a long. An id that matches none of the four catalogs falls
        // through every comparison to null.
        long id = D.l(catalogNodeId);
        AppTypeEnum app = id == CataLogPresetEnum.EPM_CM.getId() ? AppTypeEnum.CM : id == CataLogPresetEnum.EPM_BGMD.getId() ? AppTypeEnum.BGMD
                : id == EPDMConstant.EMR_CATALOG_ID ? AppTypeEnum.EMR : id == CataLogPresetEnum.EPM_RPT.getId() ? AppTypeEnum.RPT : null;
        return app == null ? null : app.getAppNum();
    }

    /**
     * Creates or updates the DataStruct model "app_model[_bizmodel]" in the app's catalog: one text field per dimension
     * and the decimal field "value". The dimensions come from the app, through the data source's link unless it is null.
     *
     * @return an error message, or empty on success
     */
    public static Optional<String> syncStruct(String app, DynamicObject model, DynamicObject bizmodel, DynamicObject dsmulti, String modelNum, String bizmodelNum) {
        // A loaded object wins over the plain number passed in. The model gives its shownumber and
        // the business model its number.
        String mNum = model != null ? model.getString("shownumber") : modelNum;
        String bNum = bizmodel != null ? bizmodel.getString("number") : bizmodelNum;
        if (StringUtils.isEmpty(app) || StringUtils.isEmpty(mNum)) {
            return Optional.of(ResManager.loadKDString("请先填写应用和体系。", "DataModelSyncStructHelper_0", "epm-epdm-business"));
        }
        // With no data source, or no link on it, null goes to queryDims.
        DynamicObject link = dsmulti == null ? null : dsmulti.getDynamicObject("databaselink");
        CustomApiResult<Object> dims = AppOpenApiHelper.get(app).queryDims(app, mNum, bNum, link);
        if (!dims.isStatus()) {
            return Optional.of(dims.getMessage());
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        // Each dimension entry is read as a map and its number is lowercased. For example, number
        // "Entity" with name "实体" becomes field "entity" labelled "实体".
        for (Object dim : (List<?>) dims.getData()) {
            fields.add(field(D.s(((Map<?, ?>) dim).get("number")).toLowerCase(), D.s(((Map<?, ?>) dim).get("name")), "string"));
        }
        // This check runs before "value" is appended, because after that the list could never be
        // empty.
        if (fields.isEmpty()) {
            return Optional.of(ResManager.loadKDString("维度信息为空。", "DataModelSyncStructHelper_1", "epm-epdm-business"));
        }
        fields.add(field("value", ResManager.loadKDString("数值", "DataModelSyncStructHelper_2", "epm-epdm-business"), "decimal"));
        // For example, app "A", model "M1" and business model "B1" give "A_M1_B1". Without a
        // business model the result is "A_M1".
        String number = app + "_" + mNum + (StringUtils.isEmpty(bNum) ? "" : "_" + bNum);
        Map<String, Object> details = new HashMap<>(8);
        details.put("field", number);
        details.put("label", number);
        details.put("data_type", "STRUCT");
        details.put("fields", fields);
        Map<String, String> name = new HashMap<>(2);
        name.put("zh_CN", number);
        // The catalog is chosen by app. Any app other than CM, BGMD and EMR falls to the RPT
        // catalog.
        Long catalogId = AppTypeEnum.CM.getAppNum().equals(app) ? CataLogPresetEnum.EPM_CM.getId() : AppTypeEnum.BGMD.getAppNum().equals(app)
                ? CataLogPresetEnum.EPM_BGMD.getId() : AppTypeEnum.EMR.getAppNum().equals(app) ? EPDMConstant.EMR_CATALOG_ID : CataLogPresetEnum.EPM_RPT.getId();
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog");
        // The lookup matches on number only, so syncing the same model again overwrites that
        // resource's fields instead of adding a second one.
        ResEditorUtil.saveEpmResource(ResourceTypeEnum.DataStruct.getNumber(), number, name, catalog, details);
        return Optional.empty();
    }

    /**
     * One entry of the struct's field list, in the same key layout as the dimension fields.
     */
    private static Map<String, Object> field(String field, String label, String dataType) {
        Map<String, Object> f = new HashMap<>(4);
        f.put("field", field);
        f.put("label", label);
        f.put("data_type", dataType);
        return f;
    }
}
