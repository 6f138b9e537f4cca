// Stand-in for the maker's shared library: the left tree of a two-pane F7.
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

public abstract class AbstractLeftTreeF7Plugin<C extends TreeListF7Context> extends AbstractFormPlugin {

    protected abstract C getDynamicTreeContext();

    protected abstract AbstractTreeBuilder getTreeBuilder(C context);

    /** Builds the tree into "treeviewap" and focuses its root. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tv = getView().getControl("treeviewap");
        if (tv != null) {
            tv.focusNode(getTreeBuilder(getDynamicTreeContext()).buildTree(tv).getRoot());
        }
    }
}
