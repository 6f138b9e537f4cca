// Host stand-in: the cache of form configurations.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        JSONObject form = Metadata.form(formId);
        String entity = form == null ? null : form.getString("entity");
        return new FormConfig(formId, entity == null ? formId : entity);
    }
}
