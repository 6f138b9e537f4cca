// Stand-in for the maker's SDK: a column of a check report (main or entry field, plain or basedata).
package kd.sdk.epm.epml.check.reportform.colmn;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;

public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Prefix of the property keys of entry (detail) fields. */
    private static final String DETAIL_PREFIX = "detail_";

    private final String fieldKey;
    private final LocaleString caption;
    private final boolean detail;
    private final boolean baseData;
    private String entityName;
    private String groupKey;
    private boolean visible = true;

    protected Column(String fieldKey, LocaleString caption, boolean detail, boolean baseData) {
        this.fieldKey = fieldKey;
        this.caption = caption;
        this.detail = detail;
        this.baseData = baseData;
    }

    public static Column newMainColumn(String fieldKey, LocaleString caption) {
        return new Column(fieldKey, caption, false, false);
    }

    public static Column newMainBaseDataColumn(String fieldKey, LocaleString caption) {
        return new Column(fieldKey, caption, false, true);
    }

    public static Column newEntryColumn(String fieldKey, LocaleString caption) {
        return new Column(fieldKey, caption, true, false);
    }

    public static Column newEntryBaseDataColumn(String fieldKey, LocaleString caption, String entityName) {
        return new Column(fieldKey, caption, true, true).setEntityName(entityName);
    }

    /** The key of a field in the report rows: entry fields carry a prefix. */
    public static String buildPropertyKey(String fieldKey, boolean isDetail) {
        return isDetail ? DETAIL_PREFIX + fieldKey : fieldKey;
    }

    public Column setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    /** The related field changes nothing in the report's rows. */
    public Column setRelationFieldKey(String relationFieldKey) {
        return this;
    }

    public Column setGroupKey(String groupKey) {
        this.groupKey = groupKey;
        return this;
    }

    public Column setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getPropertyKey() {
        return buildPropertyKey(fieldKey, detail);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public boolean isDetail() {
        return detail;
    }

    public boolean isBaseData() {
        return baseData;
    }

    /** Whether the column can be filtered (every stored column). */
    public boolean isFilter() {
        return true;
    }

    /** Whether the column is read from the store (group headers are not). */
    public boolean isQueryField() {
        return true;
    }

    /** Basedata columns link to their row. */
    public boolean isHyperlink() {
        return baseData;
    }

    public boolean isVisible() {
        return visible;
    }
}
