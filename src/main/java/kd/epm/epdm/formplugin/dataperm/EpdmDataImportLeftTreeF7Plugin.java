/*
 * Supplies the left tree of the import-scheme F7. The tree context comes from a serialized custom
 * parameter when one is present; otherwise a default context over "epdm_importcategory" and
 * "epdm_importscheme" is built. EpdmDataImportTreeBuilder turns the context into the tree.
 */
package kd.epm.epdm.formplugin.dataperm;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.AbstractLeftTreeF7Plugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * @Description 参数左弹窗树的引入
 **/
public class EpdmDataImportLeftTreeF7Plugin extends AbstractLeftTreeF7Plugin<TreeListF7Context>{

	public static final String CONTEXT_PARAM = "contextparams";
	
	@Override
	protected TreeListF7Context getDynamicTreeContext() {
		return  getCtx(this.getView());
	}
	
	/**
	 * Static so the right-hand entry plugin can rebuild the same context from its own view; each
	 * call deserializes or creates a new instance.
	 */
	public static TreeListF7Context getCtx(IFormView formView) {
		String ser = formView.getFormShowParameter().getCustomParam(CONTEXT_PARAM);
		if(StringUtils.isNotEmpty(ser)) {
			return ObjectSerialUtil.deSerializedBytes(ser);
		}
		TreeListF7Context _ctx = new TreeListF7Context("epdm_importcategory", "epdm_importscheme");
		return _ctx;
	}

	@Override
	protected AbstractTreeBuilder getTreeBuilder(TreeListF7Context context) {
		return new EpdmDataImportTreeBuilder(context);
	}
}
