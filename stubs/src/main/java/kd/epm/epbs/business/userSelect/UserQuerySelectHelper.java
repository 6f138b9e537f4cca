// Stand-in for the maker's shared library: loading and saving the remembered selections of a user.
package kd.epm.epbs.business.userSelect;

import java.util.function.Supplier;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryStore;

public final class UserQuerySelectHelper {

    private UserQuerySelectHelper() {
    }

    /** The memory of the current user on the view's form, for the selector of modelSign. */
    public static UserMemoryBean get(IFormView view, String modelSign, Supplier<F7ParamContext> f7Param) {
        String key = RequestContext.get().getCurrUserId() + "/" + view.getFormShowParameter().getFormId();
        return UserMemoryStore.load(key, modelSign);
    }

    public static void saveAndCache(UserMemoryBean bean, IPageCache pageCache) {
        UserMemoryStore.save(bean);
        if (pageCache != null) {
            pageCache.put("epbs_usermemory", bean.getKey());
        }
    }
}
