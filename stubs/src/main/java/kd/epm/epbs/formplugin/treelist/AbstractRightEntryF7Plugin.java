// Stand-in for the maker's shared library: the right pane of a two-pane F7, rows of the clicked tree node to pick from.
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public abstract class AbstractRightEntryF7Plugin<V> extends AbstractFormPlugin {

    protected static final String ENTRY = "entryentity";
    private static final String SELECTED = "rightentry_selected";

    protected String getOrderBy() {
        return null;
    }

    /** The entity whose rows are listed. */
    protected String getEntryName() {
        return getView().getFormShowParameter().getCustomParam("entity");
    }

    /** The field of the listed rows that holds the tree node id. */
    protected String getGroupField() {
        return "group";
    }

    protected abstract V newF7SelectVO(DynamicObject row);

    protected boolean isMultiSelect() {
        return true;
    }

    /** Lists the rows of the node (group field = node id). */
    protected void initEntryData(String nodeId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(getEntryName(), "id,number,name",
                new QFilter[] {new QFilter(getGroupField(), "=", D.l(nodeId))}, getOrderBy());
        if (!rows.isEmpty()) {
            getModel().batchCreateNewEntryRow(ENTRY, rows.size());
            for (int i = 0; i < rows.size(); i++) {
                getModel().setValue("id", rows.get(i).getLong("id"), i);
                getModel().setValue("number", rows.get(i).getString("number"), i);
                getModel().setValue("name", rows.get(i).getString("name"), i);
            }
        }
    }

    /** The entity the caller names in custom param "entity", else the given one. */
    public String getMetaDataEntity(IFormView view, String defaultEntity) {
        String entity = view.getFormShowParameter().getCustomParam("entity");
        return entity == null || entity.isEmpty() ? defaultEntity : entity;
    }

    public LinkedHashMap<String, V> getSelectedIdsFromCache() {
        String ser = getPageCache().get(SELECTED);
        LinkedHashMap<String, V> map = ser == null ? null : ObjectSerialUtil.deSerializedBytes(ser);
        return map == null ? new LinkedHashMap<>() : map;
    }

    public void cacheSelect(LinkedHashMap<String, V> selected) {
        getPageCache().put(SELECTED, ObjectSerialUtil.toByteSerialized(selected));
    }

    /** Keeps the number of picked rows for the page. */
    public void updateSelected() {
        getView().getPageCache().put(SELECTED + "_count", String.valueOf(getSelectedIdsFromCache().size()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tv = getView().getControl("treeviewap");
        if (tv != null) {
            tv.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    getModel().deleteEntryData(ENTRY);
                    initEntryData(String.valueOf(evt.getNodeId()));
                }
            });
        }
        EntryGrid grid = getView().getControl(ENTRY);
        if (grid != null) {
            grid.addRowClickListener(new RowClickEventListener() {
                @Override
                public void entryRowClick(RowClickEvent evt) {
                    pick(evt.getRow());
                }
            });
        }
        addClickListeners("btnok");
    }

    private void pick(int row) {
        DynamicObject rowData = getModel().getEntryEntity(ENTRY).get(row);
        LinkedHashMap<String, V> selected = isMultiSelect() ? getSelectedIdsFromCache() : new LinkedHashMap<>();
        selected.put(rowData.getString("id"), newF7SelectVO(rowData));
        cacheSelect(selected);
        updateSelected();
    }

    /** OK returns the picked objects to the caller. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            getView().returnDataToParent(new ArrayList<>(getSelectedIdsFromCache().values()));
            getView().close();
        }
    }
}
