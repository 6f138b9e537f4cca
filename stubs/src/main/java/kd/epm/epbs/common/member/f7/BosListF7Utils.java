// Stand-in for the maker's shared library: a lookup list of an entity.
package kd.epm.epbs.common.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public final class BosListF7Utils {

    private BosListF7Utils() {
    }

    public static ListShowParameter createListShowParameter(String entity, boolean multi, CloseCallBack callBack) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setLookUp(true);
        p.setMultiSelect(multi);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        return p;
    }
}
