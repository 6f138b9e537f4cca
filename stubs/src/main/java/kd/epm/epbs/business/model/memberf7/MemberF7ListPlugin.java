// Stand-in for the maker's shared library: the member F7 page (members of a model's dimension; OK returns them).
package kd.epm.epbs.business.model.memberf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.sdk.epm.epbs.f7.member.IMemberRange;

public class MemberF7ListPlugin extends AbstractListPlugin {

    /** The members (epml_dimmember) of the model and of the dimension's number (params model + dimension id, or
     *  modelId + dimNumber). */
    @Override
    public void setFilter(SetFilterEvent e) {
        Object dimNumber = getView().getFormShowParameter().getCustomParam("dimNumber");
        DynamicObject dim = dimNumber != null ? null : QueryServiceHelper.queryOne("epm_dimension", "number",
                new QFilter("id", "=", D.l(getView().getFormShowParameter().getCustomParam("dimension"))).toArray());
        Object model = getView().getFormShowParameter().getCustomParam(dimNumber != null ? "modelId" : "model");
        e.getQFilters().add(new QFilter("model", "=", D.l(model))
                .and("dimension", "=", dimNumber != null ? D.s(dimNumber) : dim == null ? "" : dim.getString("number")));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            List<IMemberRange> picked = new ArrayList<>();
            for (ListSelectedRow row : getSelectedRows()) {
                picked.add(new Member(D.l(row.getPrimaryKeyValue()), row.getNumber(), row.getName()));
            }
            getView().returnDataToParent(picked);
            getView().close();
        }
    }

    /** A picked member, the member only (scope 10). */
    private static final class Member implements IMemberRange {
        private final Long id;
        private final String number;
        private final String name;

        Member(Long id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        @Override
        public Long getMemberId() {
            return id;
        }

        @Override
        public String getMemberNumber() {
            return number;
        }

        @Override
        public String getMemberName() {
            return name;
        }

        @Override
        public int getScope() {
            return 10;
        }

        @Override
        public String toString() {
            return number;
        }
    }
}
