/*
 * Drives the member-mapping form. After binding, it builds a sheet handler and keeps that
 * handler's server-side sheet in step with the cells the client sends back. It runs the handler's
 * checks before save. It also answers the handler's requests for the mapping's target dimensions,
 * source fields and client proxy. The handler must exist before cell updates or checks take
 * effect, because both are skipped while it is null.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.formplugin.di.membermap.handler.DiSpecialMemMapSheetHandel;

/**
 * Member-mapping form: lays out its sheet from the mapping's target dimensions and source ranges,
 * keeps the cells the sheet sends back and checks them before save.
 */
public class DIMemberMappingPlugin extends AbstractFormPlugin implements IDIMemberMappingPlugin {

    private static final String SPREAD = "spreadap";
    /**
     * Null until afterBindData runs, and replaced on every bind.
     */
    private DiSpecialMemMapSheetHandel handel;

    @Override
    public void afterBindData(EventObject e) {
        handel = new DiSpecialMemMapSheetHandel(this);
        // build() calls back into getMemAndComVO and getClientViewProxy, so the model's data must
        // already be bound at this point.
        handel.build();
    }

    /** The sheet's edited cells: {@code [{"r":2,"c":0,"v":"E1"}, ...]}. */
    @Override
    public void customEvent(CustomEventArgs e) {
        if (SPREAD.equals(e.getKey()) && "updateValue".equals(e.getEventName()) && handel != null) {
            // Each element gives a row r, a column c and a value v, for example r 2, c 0, v E1
            // writes E1 into cell (2,0).
            for (Object o : JSON.parseArray(e.getEventArgs())) {
                JSONObject c = (JSONObject) o;
                // Writing into the server-side sheet is what makes the later save check see the
                // user's edits.
                handel.getSheet().getCell(c.getIntValue("r"), c.getIntValue("c")).setValue(c.get("v"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation is checked; every other operation passes untouched.
        if ("save".equals(((FormOperate) args.getSource()).getOperateKey()) && handel != null) {
            try {
                handel.check(new HashMap<>());
            } catch (KDBizException ex) {
                // A failed check cancels the save and shows the check's message as a tip instead
                // of an error page.
                args.setCancel(true);
                getView().showTipNotification(ex.getMessage());
            }
        }
    }

    @Override
    public MemAndComVO getMemAndComVO() {
        MemAndComVO vo = new MemAndComVO();
        DynamicObject map = getModel().getDataEntity();
        DynamicObject model = map.getDynamicObject("model");
        String tarfields = map.getString("tarfields");
        if (model != null && tarfields != null && !tarfields.isEmpty()) {
            Map<String, DynamicObject> dims = new HashMap<>(8);
            // One query loads every listed dimension of the mapping's model, keyed by number.
            QFilter f = new QFilter("model.id", "=", model.getPkValue()).and("number", "in", Arrays.asList(tarfields.split(",")));
            for (DynamicObject d : QueryServiceHelper.query("epm_dimension", "number,name,membermodel", f.toArray())) {
                dims.put(d.getString("number"), d);
            }
            // Target nodes follow the order of tarfields, not the query order. A number with no
            // matching dimension still gets a node, using its number as the name and a null member
            // model.
            for (String num : tarfields.split(",")) {
                DynamicObject d = dims.get(num);
                vo.getTargetPro().add(new MemAndComVO.Node(num, d == null ? num : d.getString("name"),
                    d == null ? null : d.getString("membermodel")));
            }
        }
        QFilter byMap = new QFilter("membermap.id", "=", map.getPkValue());
        // Source ranges are read in id order, and a range with no srcfields adds nothing.
        for (DynamicObject r : QueryServiceHelper.query("epdm_disrcrange", "srcfields,srcmodel.id,srcmodel.number", byMap.toArray(), "id")) {
            String srcfields = r.getString("srcfields");
            if (srcfields == null || srcfields.isEmpty()) {
                continue;
            }
            long dm = r.getLong("srcmodel.id");
            // A source model id of 0 gets no labels, so each field falls back to its own name as
            // the label.
            Map<String, String> labels = dm == 0 ? new HashMap<>() : DataModelServiceHelper.get().getLabelMappingById(dm);
            for (String field : srcfields.split(",")) {
                vo.getSourcePro().add(new MemAndComVO.Node(field, labels.getOrDefault(field, field), r.getString("srcmodel.number")));
            }
        }
        return vo;
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }
}
