/*
 * Loads the project kinds that a set of organizations may use, and turns such kinds into display
 * tree nodes. getAuthorizedProjectKindList widens each given org to itself plus its superiors. It
 * then loads the bd_projectkind rows created by any of those orgs, ordered by number. getNodes is
 * independent of it: it takes any array of kinds that carry id, name and parent, and links them by
 * their parent reference.
 */
package kd.pmgt.pmbs.business.projectkind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 项目分类服务
 */
public class ProjectKindService {

    /**
     * 组织可用的项目分类：由这些组织或其上级组织创建的项目分类
     */
    public DynamicObject[] getAuthorizedProjectKindList(String entityNumber, List<Long> orgIds) {
        Set<Long> createOrgIds = new HashSet<>();
        // Each element is parsed from its string form, so numeric Long, Integer or String values
        // all work; a non-numeric value throws NumberFormatException.
        for (Object orgId : orgIds) {
            long id = Long.parseLong(orgId.toString());
            createOrgIds.add(id);
            // A superior shared by several given orgs is stored only once, because createOrgIds is
            // a set.
            createOrgIds.addAll(OrgUnitServiceHelper.getSuperiorOrgs("01", id));
        }
        return BusinessDataServiceHelper.load("bd_projectkind", "id,number,name,parent,isleaf",
            new QFilter[] {new QFilter("createorg", "in", createOrgIds)}, "number");
    }

    public DynamicObject[] getAuthorizedProjectKindList(String entityNumber, Long orgId) {
        return getAuthorizedProjectKindList(entityNumber, Collections.singletonList(orgId));
    }

    /**
     * 项目分类转为树节点：上级不在其中的分类为顶层节点，其余挂在上级下
     */
    public List<TreeNode> getNodes(DynamicObject[] projectKinds) {
        // The first pass builds one node per kind, keyed by its id string, so the second pass can
        // find a parent wherever it sits in the array.
        Map<String, TreeNode> nodes = new HashMap<>();
        for (DynamicObject kind : projectKinds) {
            String id = String.valueOf(kind.getPkValue());
            DynamicObject parent = kind.getDynamicObject("parent");
            nodes.put(id, new TreeNode(parent == null ? null : String.valueOf(parent.getPkValue()), id, kind.getString("name")));
        }
        List<TreeNode> topNodes = new ArrayList<>();
        for (DynamicObject kind : projectKinds) {
            TreeNode node = nodes.get(String.valueOf(kind.getPkValue()));
            // A kind whose parent is null or missing from the array becomes a top node. For
            // example, loading only kind 2 (parent 1) and kind 3 (parent 2) gives 2 as the top
            // node, with 3 as its child.
            TreeNode parentNode = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parentNode == null) {
                topNodes.add(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return topNodes;
    }
}
