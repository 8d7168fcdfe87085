/* Stand-in for the platform: the field tree of an entity: root (entity id), one node per entity part (header, entries), leaves "root.field" or "root.entry.field". */
package kd.bos.designer.query;

import java.util.List;


import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.tree.TreeNode;

public class QueryEntityParseHelper {
    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter param, boolean showId, String idSuffix) {
        String root = param.getEntityType().getName();
        TreeNode rootNode = new TreeNode(null, root, root);
        List<kd.bos.entity.EntityType> parts = new java.util.ArrayList<>(param.getEntityType().getAllEntities().values());
        for (int i = 0; i < parts.size(); i++) {
            String prefix = i == 0 ? root : root + "." + parts.get(i).getName();
            TreeNode partNode = new TreeNode(root, prefix + (i == 0 ? ".head" : ""), parts.get(i).getName());
            for (IDataEntityProperty p : parts.get(i).getProperties()) {
                String kind = ((DynamicProperty) p).getKind();
                if ("entry".equals(kind) || "id".equals(p.getName()) && !param.isIncludePKField()) {
                    continue;
                }
                partNode.addChild(new TreeNode(partNode.getId(), prefix + "." + p.getName(), ((DynamicProperty) p).getDisplayName().getLocaleValue()));
            }
            rootNode.addChild(partNode);
        }
        return rootNode;
    }
}
