// Stand-in for the maker's shared library: opening the member F7 of a model's dimension.
package kd.epm.epbs.business.model.memberf7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

public final class NewMemberF7Utils {

    /** The member F7 page; it returns the picked members (IMemberRange) to the callback. */
    public static final String MEMBER_F7 = "epbs_memberf7";

    private NewMemberF7Utils() {
    }

    public static SdkMemberF7Parameter createParmater(Long modelId, Long dimensionId) {
        return new SdkMemberF7Parameter(modelId, dimensionId);
    }

    public static void openF8(IFormView view, SdkMemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter p = new ListShowParameter();
        p.setFormId(MEMBER_F7);
        p.setCustomParam("model", param.getModelId());
        p.setCustomParam("dimension", param.getDimensionId());
        p.setCustomParam("multi", param.isMultiSelect());
        p.setCustomParam("showCustomProperty", param.isShowCustomProperty());
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }
}
