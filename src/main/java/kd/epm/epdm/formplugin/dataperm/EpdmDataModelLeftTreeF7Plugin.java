/*
 * Supplies the catalog tree on the left of the data-model permission picker. The tree context is
 * taken from the form's serialized custom parameter when one is sent; otherwise it is built for
 * the iscx_catalog entity. A SimpleDynamicTreeBuilder then turns that context into the tree.
 */
package kd.epm.epdm.formplugin.dataperm;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.AbstractLeftTreeF7Plugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * 数据模型权限弹窗左树：模型集
 */
public class EpdmDataModelLeftTreeF7Plugin extends AbstractLeftTreeF7Plugin<TreeListF7Context> {

    public static final String CONTEXT_PARAM = "contextparams";

    @Override
    protected TreeListF7Context getDynamicTreeContext() {
        return getCtx(getView());
    }

    /** The serialized context of "contextparams", else the catalogs (iscx_catalog) of the data models. */
    public static TreeListF7Context getCtx(IFormView formView) {
        String ser = formView.getFormShowParameter().getCustomParam(CONTEXT_PARAM);
        // A non-empty contextparams value replaces the default context entirely, so its filters
        // and order win over the ones below.
        if (StringUtils.isNotEmpty(ser)) {
            return ObjectSerialUtil.deSerializedBytes(ser);
        }
        TreeListF7Context ctx = new TreeListF7Context("iscx_catalog", EpdmDatamodelEnum.getFormId());
        // Only catalogs that match the shared ISC category filter are queried.
        ctx.setqFilters(EpdmDataModelCacheHelper.getIscCategoryCommonQFilter().toArray());
        ctx.setOrderby("long_number");
        return ctx;
    }

    @Override
    protected AbstractTreeBuilder getTreeBuilder(TreeListF7Context context) {
        return new SimpleDynamicTreeBuilder<>(context);
    }
}
