/*
 * Acts as a tree builder whose node query always returns a new, empty, insertion-ordered map, so
 * this class itself supplies no nodes.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

/**
 * Links data-model catalogs and models whose nodes the caller has already grouped by parent id.
 */
public class EpdmDataModelTreeBuilder extends AbstractTreeBuilder {

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        return new LinkedHashMap<>();
    }
}
