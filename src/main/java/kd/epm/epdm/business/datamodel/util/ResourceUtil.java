/*
 * Parses a resource's JSON details column into an editable map.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Reads the details of an integration resource.
 */
public class ResourceUtil {

    /**
     * @return the stored details of the resource (digest_format, id, fields, operations, events), never null
     */
    public static Map<String, Object> getMergedDetails(DynamicObject res) {
        String json = res.getString("details");
        Map<String, Object> details = new HashMap<>(16);
        // Null or empty details give an empty map. Parsed keys are copied into a new HashMap that
        // the caller owns.
        if (StringUtils.isNotEmpty(json)) {
            details.putAll(JSON.parseObject(json));
        }
        return details;
    }
}
