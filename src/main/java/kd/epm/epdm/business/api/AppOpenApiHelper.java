/*
 * Answers an open-API request for the dimensions of an EPM model system, which is looked up by its
 * show number. For the EMR and BGMD apps, it first checks that the named business model exists
 * under that model, when that entity is deployed; other apps skip the check. A failed lookup
 * returns the code ERR_NOT_EXIST with a localized message. On success, the dimensions come back in
 * dseq order as plain maps. get returns the same shared instance for every app.
 */
package kd.epm.epdm.business.api;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Open-API client of a multi-dimensional app (EMR, CM, RPT, BGMD).
 */
public class AppOpenApiHelper {
    public static final String ERR_NOT_EXIST = "epdm.notexist";
    private static final AppOpenApiHelper INSTANCE = new AppOpenApiHelper();

    public static AppOpenApiHelper get(String app) {
        return INSTANCE;
    }

    /**
     * Dimensions of the model (and of its business model for EMR / BGMD), each a map with number, name,
     * membermodel, id and mdDimType. The link names the remote tenant, null for this one.
     */
    public CustomApiResult<Object> queryDims(String app, String modelNum, String bizModelNum, DynamicObject link) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNum)});
        if (model == null) {
            return CustomApiResult.fail(ERR_NOT_EXIST, String.format(ResManager.loadKDString("体系%s不存在。", "AppOpenApiHelper_0", "epm-epdm-business"), modelNum));
        }
        // Only EMR and BGMD have a business model entity. For other apps bizEntity is null and the
        // check below is skipped.
        String bizEntity = AppTypeEnum.EMR.getAppNum().equals(app) ? "emr_bizmodel" : AppTypeEnum.BGMD.getAppNum().equals(app) ? "eb_businessmodel" : null;
        // The check is also skipped when no business model number is given or the entity is not
        // present, so those requests go straight to the dimensions.
        if (bizEntity != null && StringUtils.isNotEmpty(bizModelNum) && IDataModelUtils.entryExists(bizEntity)
                && !QueryServiceHelper.exists(bizEntity, new QFilter[]{new QFilter("number", "=", bizModelNum).and(new QFilter("model", "=", model.getLong("id")))})) {
            return CustomApiResult.fail(ERR_NOT_EXIST, String.format(ResManager.loadKDString("多维模型%s不存在。", "AppOpenApiHelper_1", "epm-epdm-business"), bizModelNum));
        }
        ArrayList<HashMap<String, Object>> dims = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel,mddimtype",
                new QFilter[]{new QFilter("model", "=", model.getLong("id"))}, "dseq")) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("id", dim.getLong("id"));
            row.put("number", dim.getString("number"));
            row.put("name", dim.getString("name"));
            row.put("membermodel", dim.getString("membermodel"));
            // The key is camel-case mdDimType, while the column is mddimtype.
            row.put("mdDimType", dim.getString("mddimtype"));
            dims.add(row);
        }
        return CustomApiResult.success(dims);
    }
}
