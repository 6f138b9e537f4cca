// Stand-in for the maker's shared library: checks the user's permission on a button before it acts.
package kd.epm.epbs.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public interface IPermItemCheckListener {

    IFormView getView();

    /** Throws when the user holds no permission item named by the key on the page's entity. */
    default void checkOperationPerm(String key) {
        IFormView view = getView();
        if (key != null && !PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), view.getEntityId(), key)) {
            throw new KDBizException(ResManager.loadKDString("无该操作的权限。", "IPermItemCheckListener_0", "epm-epbs-formplugin"));
        }
    }
}
