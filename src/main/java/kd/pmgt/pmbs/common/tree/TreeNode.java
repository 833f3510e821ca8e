/*
 * Node holding an id, a parent id and a data payload, all matched by Tree with equals, so an
 * Integer 1 and a Long 1 are different ids. Only the children list changes after construction.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点：id、上级 id、节点数据和下级节点
 */
public class TreeNode {

    private Object id;
    private Object parentId;
    private Object data;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(Object id, Object parentId, Object data) {
        this.id = id;
        this.parentId = parentId;
        this.data = data;
    }

    public Object getId() {
        return id;
    }

    public Object getParentId() {
        return parentId;
    }

    public Object getData() {
        return data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
