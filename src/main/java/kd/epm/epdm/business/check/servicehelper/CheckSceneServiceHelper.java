/*
 * Reads check scenarios and their model routes by scenario id. Callers get an empty SceneInfo when
 * the scenario is missing, a route bean with one entry per model type, and a balance config with a
 * default org batch size.
 */
package kd.epm.epdm.business.check.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * Check scenarios (epml_checkscenario) and the routes of their models (epml_scenemodel).
 */
public class CheckSceneServiceHelper {
    private static final String SCENE = "epml_checkscenario";

    public static SceneInfo loadSceneInfo(Long sceneId) {
        // A null id skips the query and falls through to the empty scene info.
        DynamicObject row = sceneId == null ? null : QueryServiceHelper.queryOne(SCENE,
                "id,number,name,periodtype,orgstructplan,enable", new QFilter("id", "=", sceneId).toArray());
        if (row == null) {
            return SceneInfo.EMPTY_SCENEINFO;
        }
        return new SceneInfo(row.getLong("id"), row.getString("number"), row.getString("name"),
                row.getLong("periodtype"), row.getLong("orgstructplan"), row.getBoolean("enable"));
    }

    public static SceneRouteBean loadSceneRoute(Long sceneId) {
        SceneRouteBean bean = new SceneRouteBean();
        for (DynamicObject row : QueryServiceHelper.query("epml_scenemodel", "modeltype,formnum,tablename,datamodel",
                new QFilter("scenario", "=", sceneId).toArray())) {
            // The stored model type must be the exact name of a CheckMainModelTypeEnum constant;
            // valueOf throws for any other text.
            bean.put(CheckMainModelTypeEnum.valueOf(row.getString("modeltype")), new MainModelRouteBean(
                    row.getString("formnum"), row.getString("tablename"), row.getLong("datamodel")));
        }
        return bean;
    }

    /**
     * Balance settings of a scenario; work_area_size is the number of orgs computed together.
     */
    public static JSONObject getSceneBLConfig(Long sceneId) {
        DynamicObject row = QueryServiceHelper.queryOne(SCENE, "workareasize", new QFilter("id", "=", sceneId).toArray());
        Object v = row == null ? null : row.get("workareasize");
        // A missing scenario, a null cell or a non-numeric value all give 0, which the next lines
        // replace with the default.
        int size = v instanceof Number ? ((Number) v).intValue() : 0;
        JSONObject config = new JSONObject();
        // Sizes of zero or less fall back to 50 orgs per batch.
        config.put("work_area_size", size > 0 ? size : 50);
        return config;
    }
}
