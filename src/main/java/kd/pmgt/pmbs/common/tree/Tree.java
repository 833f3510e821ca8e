/*
 * Links a flat list of nodes into a tree by matching each parentId to another node's id with
 * equals. It works in two passes, so a parent may come after its child in the list.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 树：按上级 id 把节点挂到上级下，没有上级的节点为根节点
 */
public class Tree {

    /**
     * Keeps insertion order, so roots and children follow the order of the input list. A later
     * node with the same id replaces the earlier one here.
     */
    private final Map<Object, TreeNode> nodes = new LinkedHashMap<>();

    public Tree(List<TreeNode> nodeList) {
        for (TreeNode node : nodeList) {
            nodes.put(node.getId(), node);
        }
        for (TreeNode node : nodeList) {
            TreeNode parent = node.getParentId() == null ? null : nodes.get(node.getParentId());
            // A node whose parent id is its own id is not attached; it is also not returned as a
            // root, because that id is in the map.
            if (parent != null && parent != node) {
                parent.getChildren().add(node);
            }
        }
    }

    public List<TreeNode> getAllRootNode() {
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            // Roots are nodes with no parent id, or with one that names no node in the list.
            if (node.getParentId() == null || !nodes.containsKey(node.getParentId())) {
                roots.add(node);
            }
        }
        return roots;
    }
}
