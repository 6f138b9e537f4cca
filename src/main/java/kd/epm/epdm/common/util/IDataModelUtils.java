/*
 * Reads values from form models and data objects, and copies entry rows between a form's model and
 * a stored object in either direction. The copying methods skip nested entry collections, and
 * setModelEntry also skips id and seq so that the form keeps its own. The lookup helpers return
 * null, 0 or -1 instead of throwing when a reference or name is empty.
 */
package kd.epm.epdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Helpers over form models and entity metadata.
 */
public class IDataModelUtils {

    /**
     * @return true when the metadata of the entity exists
     */
    public static boolean entryExists(String entityId) {
        // Any runtime failure from the metadata lookup counts as absent, so an unknown entity id
        // gives false rather than an exception.
        try {
            return MetadataServiceHelper.getDataEntityType(entityId) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * @return the value of a form model or of a data entity; null when the entity lacks the property
     */
    public static Object getObjectValue(Object object, String key) {
        if (object instanceof IDataModel) {
            return ((IDataModel) object).getValue(key);
        }
        if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            // Checks the type's properties first, so a key the type lacks gives null.
            return dy.getDataEntityType().getProperties().containsKey(key) ? dy.get(key) : null;
        }
        // Any other object, including null, gives null.
        return null;
    }

    /**
     * @return obj.refField.prop, null when the object or its reference is empty
     */
    public static Object getEntityValue(DynamicObject obj, String refField, String prop) {
        Object ref = obj == null ? null : getObjectValue(obj, refField);
        // An empty reference, or a value that is not an object, yields null.
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(prop) : null;
    }

    /**
     * @return the sub property of a basedata field of the model, null when the field is empty
     */
    public static Object getModelValue(String baseField, IDataModel model, String prop) {
        Object value = model.getValue(baseField);
        return value instanceof DynamicObject ? ((DynamicObject) value).get(prop) : null;
    }

    /**
     * @return the id of a basedata field of the model, 0 when empty
     */
    public static long getDynamicObjectId(String baseField, IDataModel model) {
        Object id = getModelValue(baseField, model, "id");
        // Parses the id's text, so an id of 123 gives 123 whether it is held as a number or as
        // text; an empty field gives 0.
        return id == null ? 0L : Long.parseLong(id.toString());
    }

    /**
     * @return the current row of the entry, -1 when there is none (or no entry name)
     */
    public static int getEntryRowIndex(AbstractFormPlugin form, String entryName) {
        // A null or empty entry name gives -1 without touching the model.
        if (entryName == null || entryName.isEmpty()) {
            return -1;
        }
        return form.getModel().getEntryCurrentRowIndex(entryName);
    }

    /**
     * Replaces the rows of the form entry with the values of the source object's entry rows.
     */
    public static void setModelEntry(IDataModel model, String entry, DynamicObject src) {
        // Clears the form entry first, so a null source, or a source without this entry, leaves
        // the entry empty.
        model.deleteEntryData(entry);
        DynamicObjectCollection rows = src == null ? null : src.getDynamicObjectCollection(entry);
        if (rows == null) {
            return;
        }
        for (DynamicObject from : rows) {
            // Each source row gets a fresh form row, and values are set by that row's index.
            int row = model.createNewEntryRow(entry);
            for (IDataEntityProperty prop : from.getDataEntityType().getProperties()) {
                String name = prop.getName();
                Object v = from.get(name);
                // id and seq are skipped so the new form rows keep their own ids and order
                // numbers; nested entries are skipped because setValue takes a single value.
                if (!"id".equals(name) && !"seq".equals(name) && !(v instanceof DynamicObjectCollection)) {
                    model.setValue(name, v, row);
                }
            }
        }
    }

    /**
     * Replaces the rows of the target's entry with copies of the form entry's rows.
     */
    public static void setEntry(IDataModel model, String entry, DynamicObject target) {
        DynamicObjectCollection dst = target.getDynamicObjectCollection(entry);
        // Clears the target's rows before copying, so rows no longer on the form are dropped.
        dst.clear();
        for (DynamicObject src : model.getEntryEntity(entry)) {
            DynamicObject row = dst.addNew();
            for (IDataEntityProperty prop : src.getDataEntityType().getProperties()) {
                Object v = src.get(prop.getName());
                // Copies every plain property, including id, so the copied rows keep the form
                // rows' ids.
                if (!(v instanceof DynamicObjectCollection)) {
                    row.set(prop.getName(), v);
                }
            }
        }
    }

    /**
     * Inserts a new mapping row with the id at the row index (appended when beyond the end).
     */
    public static DynamicObject addNewMappingEntry(DynamicObjectCollection entries, long id, int row) {
        DynamicObject obj = insertEntries(row, entries);
        // The id is set after insertion and replaces any default on the new row.
        obj.set("id", id);
        return obj;
    }

    /**
     * Inserts a new row at the index (appended when beyond the end).
     */
    public static DynamicObject insertEntries(int index, DynamicObjectCollection entries) {
        DynamicObject obj = new DynamicObject(entries.getDynamicObjectType());
        // The index is clamped to the range 0..size, e.g. index 7 on 3 rows appends at 3, and -2
        // inserts at 0.
        entries.add(Math.max(0, Math.min(index, entries.size())), obj);
        return obj;
    }

    /**
     * @return the non-empty values of a column of the entry, as strings
     */
    public static List<String> getEntryColValueList(IDataModel model, String entry, String col) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(entry)) {
            String v = row.getString(col);
            // Null and empty values are skipped, so the list can be shorter than the entry;
            // duplicates are kept.
            if (v != null && !v.isEmpty()) {
                list.add(v);
            }
        }
        return list;
    }
}
