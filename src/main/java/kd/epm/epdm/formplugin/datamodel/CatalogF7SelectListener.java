/*
 * Controls how a catalog basedata field is picked. On an F7 button click, the default lookup is
 * cancelled and the "iscx_catalog_tree_select" form opens with the resource type and the
 * long_number filter; its result returns under action id "catalog_select". For a typed lookup on
 * "catalog", the candidate list is narrowed by the long_number filter and the preset hide filter.
 * The static helpers add the hide filter for other forms and reject the reserved preset catalog.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epdm.common.util.CatalogUtil;

public class CatalogF7SelectListener implements BeforeF7SelectListener {
    private final AbstractFormPlugin form;
    private final String resType;
    private final Map<String,Object> customParams;

    /**
     * The catalog params are written into the map returned by getCustomParams, so the
     * "long_number_filter" and "catalog_f7_title" keys read later are looked up in that same map.
     */
    public CatalogF7SelectListener(AbstractFormPlugin form, String resType) {
        this.form = form;
        this.resType = resType;
        this.customParams = form.getView().getFormShowParameter().getCustomParams();
        this.customParams.putAll(CatalogUtil.getCatalogParam());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (((BasedataEdit)e.getSource()).isF7Click()) {
            e.setCancel(true);
            Map<String, Object> params = new HashMap<>(16);
            params.put("resType", resType);
            params.put("long_number_filter", customParams.get("long_number_filter"));
            // The dialog title is taken from "catalog_f7_title"; when D.s yields null, the
            // localized default title is used.
            String longNumberFilter = D.s(customParams.get("catalog_f7_title"));
            if (longNumberFilter == null) {
                longNumberFilter = ResManager.loadKDString ("模型集选择","CatalogF7SelectListener_1", "epm-epml-formplugin");
            }
            FormOpener.showForm(form, "iscx_catalog_tree_select", longNumberFilter, params, "catalog_select");
        } else {
            String fieldKey = e.getProperty().getName();
            // Only lookups that list candidates from typed text on the "catalog" field are
            // filtered; other fields and other source methods pass through unchanged.
            if ("catalog".equals(fieldKey) && "getLookUpList".equals(e.getSourceMethod())) {
                String longNumberFilter = D.s(customParams.get("long_number_filter"));
                // With no "long_number_filter" param, no custom filter is set and the lookup is
                // not narrowed by long_number.
                if (longNumberFilter != null) {
                    QFilter qFilter = new QFilter("long_number", "like", longNumberFilter);
                    qFilter.and(CataLogPresetEnum.hideCatalogFilter());
                    e.setCustomQFilters(Collections.singletonList(qFilter));
                }
            }
        }
    }

    /**
     * For F7 events on the catalog field of other forms, this adds only the preset hide filter,
     * with no long_number restriction.
     */
    public static void catalogF7CommonSelect(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (name.equals(EpdmDatamodelEnum.catalog.s())) {
            event.addCustomQFilter(CataLogPresetEnum.hideCatalogFilter());
        }
    }

    public static void checkCatalog(Map<String, String> data) {
        // Null or empty data passes silently; only the EPM_MDDENTITY preset id raises an error.
        if (MapUtils.isNotEmpty(data)) {
            Long id = D.l(data.get("id"));
            if (IDUtils.isNotNull(id) && id.equals(CataLogPresetEnum.EPM_MDDENTITY.getId())) {
                throw new KDBizException (ResManager.loadKDString ("该模型集为系统预留，请选择其他模型集。",
                        "CatalogF7SelectListener_2", "epm-epml-formplugin"));
            }
        }
    }
}
