// Stand-in for the maker's shared library: registering control listeners.
package kd.epm.epbs.common.util.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.common.tree.LeftTreeSearch;

public final class EpbsControlUtils {

    private EpbsControlUtils() {
    }

    /** Adds the listener to the F7 of each basedata field that the view has. */
    public static void addF7SelectListener(IFormView view, BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Object control = view.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    /** Searches the tree with the text entered in the search control. */
    public static void addTreeSearchListener(IFormView view, String treeKey, String searchKey) {
        Search search = view.getControl(searchKey);
        TreeView tree = view.getControl(treeKey);
        if (search == null || tree == null) {
            return;
        }
        LeftTreeSearch searcher = () -> view;
        search.addEnterListener(evt -> searcher.leftSearch(tree, evt.getText()));
    }
}
