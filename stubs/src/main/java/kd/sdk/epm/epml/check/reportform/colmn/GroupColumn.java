// Stand-in for the maker's SDK: a column group (header over other columns) of a check report.
package kd.sdk.epm.epml.check.reportform.colmn;

import kd.bos.dataentity.entity.LocaleString;

public class GroupColumn extends Column {

    private static final long serialVersionUID = 1L;

    protected GroupColumn(String fieldKey, LocaleString caption) {
        super(fieldKey, caption, false, false);
    }

    public static GroupColumn newGroupColumn(String fieldKey, LocaleString caption) {
        return new GroupColumn(fieldKey, caption);
    }

    @Override
    public GroupColumn setGroupKey(String groupKey) {
        super.setGroupKey(groupKey);
        return this;
    }

    @Override
    public boolean isQueryField() {
        return false;
    }
}
