/*
 * Builds and drives the left tree of the salary standard coefficient list and filters the list by
 * the focused node. initTreeNode builds a fixed root "100000", one child per coefficient
 * dimension, and one leaf per coefficient table the user's orgs may see. A click or a simulated
 * click reaches buildTreeListFilter, which limits the list to the leaf table ids under the node
 * plus per-dimension-class data rules. search keeps its match list and cursor in the page cache
 * under page-id-prefixed keys, so repeated searches step through matches. The "new" operation is
 * cancelled unless a leaf table node has focus, and a new bill receives that node id.
 */
package kd.swc.hcdm.formplugin.coefficient.treelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hcdm.business.domain.coefficient.CoefficientTabServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.SWCTreeListUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseStandardTreeListPlugin;

/**
 * 薪酬标准系数树单据列表插件
 */
public final class CoefficientTreeListPlugin extends SWCBaseStandardTreeListPlugin implements SearchEnterListener, TreeNodeClickListener {

    /**
     * 树层级深度
     */
    private static final int CHILDREN_LEVEL = 10;

    /**
     * 多语言资源所属项目
     */
    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";

    /**
     * Does not call super, so the tree comes only from initTreeNode.
     */
    @Override
    public void initializeTree(EventObject evt) {
        initTreeNode();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent args) {
        super.beforeShowBill(args);
        TreeView treeView = this.getView().getControl("treeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        BillShowParameter parameter = args.getParameter();
        // 新增单据将当前树结点ID传给单据
        if (parameter.getBillStatus().equals(BillOperationStatus.ADDNEW)) {
            // Only ADDNEW bills get this parameter; when they are opened by the "new" operation,
            // beforeDoOperation has already cancelled every focus except a leaf, so the id passed
            // is a coefficient table id.
            parameter.setCustomParam("coefficientTabId", focusNodeId);
        }
    }

    /**
     * 初始化树
     */
    public void initTreeNode() {
        // The root must be set on the model before loadChildNode, which attaches every dimension
        // node under the id "100000".
        TreeNode root = initRootNode();
        getTreeModel().setRoot(root);
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addNode(root);

        // 树的子节点
        loadChildNode();

        // 设置树上的焦点
        FormShowParameter showParameter = getView().getFormShowParameter();
        // A caller may preselect a table through this parameter; the lookup searches up to
        // CHILDREN_LEVEL levels, and the tree built here has only three.
        String tableId = (String) showParameter.getCustomParam("params_defaulttable");
        TreeNode currNode = root.getTreeNode(tableId, CHILDREN_LEVEL);
        // Falls back to the root when the parameter is empty or names a table that is not in the
        // tree, such as one excluded by the org permission filter in loadChildNode.
        if (SWCStringUtils.isNotEmpty(tableId) && currNode != null) {
            treeView.expand(currNode.getParentid());
            treeView.focusNode(currNode);
            // Simulates a click so buildTreeListFilter filters the list to the preselected table.
            treeView.treeNodeClick(currNode.getParentid(), tableId);
        } else {
            treeView.focusNode(root);
            // Clicking the root makes the list show the tables of every dimension.
            treeView.treeNodeClick(null, "100000");
        }
    }

    /**
     * 重写搜索
     */
    @Override
    public void search(SearchEnterEvent evt) {
        /*
         * 搜索顺序 1.第一次搜索结果2.往下搜索。
         * 
         * 如果搜索内容和上一次搜索内容不同，搜索结果重新放入缓存
         */
        String searchText = evt.getText();
        TreeNode root = getTreeModel().getRoot();
        List<TreeNode> nodeList;
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // On the first search oldSearchText is null, so whether the tree is searched again depends
        // only on whether a match list is cached.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            nodeList = (List) root.getTreeNodeListByText(new LinkedList(), searchText, node -> loadChildNodes(node), 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(nodeList));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(nodeList));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // With unchanged text the saved cycling list is preferred, and the first full match
            // list is the fallback.
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                nodeList = (List) SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                nodeList = (List) SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // A cached empty list ("[]") is not blank, so an earlier miss is searched again here
        // rather than reused.
        if (nodeList.isEmpty()) {
            nodeList = (List<TreeNode>) root.getTreeNodeListByText(new LinkedList(), searchText, node -> loadChildNodes(node), 100);
        }
        // Resets all three cache entries, so the next search starts over at index 0.
        if (nodeList.isEmpty()) {
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(nodeList));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(nodeList));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "StandardTreeListPlugin_6",
                "bos-form-core", new Object[0]));
        } else {
            TreeView treeView = this.getTreeListView().getTreeView();
            // Cycling trace with three matches: stored index 0 focuses match 0 and stores 1, then
            // 1 and 2 follow, storing 3; the next search sees 3 equal to the size, resets to 0 and
            // wraps to the first match.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == nodeList.size()) {
                    indexCache = 0;
                }
                focusNode(treeView, root, nodeList.get(indexCache));
                ++indexCache;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                focusNode(treeView, root, nodeList.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(nodeList));
        }

    }

    /**
     * Ancestors are expanded first so the target is visible, then it is focused and clicked so the
     * list follows the search hit.
     */
    private void focusNode(TreeView treeView, TreeNode root, TreeNode treeNode) {
        this.expandParents(treeView, root, treeNode);

        treeView.showNode(treeNode.getParentid());

        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * Recursion reaches the top before expanding, so expansion runs from the root down. Trace for
     * a table leaf under dimension D: the call for D recurses to the root, whose blank parent
     * updates the root; then "100000" is expanded and, since its node is the root, D is updated;
     * then D is expanded.
     */
    private void expandParents(TreeView treeView, TreeNode root, TreeNode node) {
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode treeNode = root.getTreeNode(parentid);
            if (treeNode != null) {
                expandParents(treeView, root, treeNode);
                treeView.expand(parentid);
                if (treeNode == root) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }

    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        // 默认展开根节点
        TreeView treeView = this.getView().getControl("treeview");
        // Opens the root so the dimension nodes show when the page is first bound.
        treeView.expand("100000");
    }

    @Override
    public void refreshNode(RefreshNodeEvent evt) {
        super.refreshNode(evt);
        TreeView treeView = this.getView().getControl("treeview");
        // Rebuilds the whole tree with fresh queries. initTreeNode also resets focus and fires a
        // click on the default table or the root.
        treeView.deleteAllNodes();
        // 初始化节点
        this.initTreeNode();
        TreeNode root = getTreeModel().getRoot();
        String currNodeId = (String) evt.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);
        if (currNode != null && currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            // Children come from the rebuilt tree, so tables added or removed since the last load
            // are reflected.
            evt.setChildNodes(currNode.getChildren());
        }
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TreeView treeView = this.getView().getControl("treeview");
        // Registers this plugin for click events on the tree control.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        //重写过滤条件
        TreeNode root = getTreeModel().getRoot();
        String currNodeId = (String) evt.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);
        QFilter filter = buildQFilter(currNodeId);
        evt.addQFilter(filter);
        // The event is cancelled after the filter is added; buildQFilter supplies the whole list
        // condition for the node.
        evt.setCancel(true);
        //将当前节点ID作为orderId放入页面缓存
        if (currNode != null) {
            IPageCache cache = this.getPageCache();
            // Children of the nodes "100001" and "100002" store their parent's id as orderId;
            // every other node stores its own id.
            if (SWCStringUtils.equals(currNode.getParentid(), "100001") || SWCStringUtils.equals(currNode.getParentid(), "100002")) {
                currNodeId = currNode.getParentid();
            }
            cache.put("orderId", currNodeId);
        }
    }


    /**
     * 新增前校验当前树节点
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the "new" operation is checked; all other operations pass through unchanged.
        switch (operateKey) {
            case "new":
                TreeView treeView = this.getView().getControl("treeview");
                String currNodeId = treeView.getTreeState().getFocusNodeId();
                TreeNode root = getTreeModel().getRoot();
                TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);
                //禁止用户在根目录、空白处和无父节点的地方进行新增
                if (SWCStringUtils.isEmpty(currNodeId) || SWCStringUtils.equals(currNodeId, "100000")) {
                    FormShowParameter parameters = getOperationResultParameter(ResManager.loadKDString("请在“薪酬标准系数表”配置完成后，再到“薪酬标准系数”左树处选择相应的子节点进行新增。", "CoefficientTreeListPlugin_5", SWC_HCDM_FORMPLUGIN, new Object[0]));
                    this.getView().showForm(parameters);
                    args.setCancel(true);

                } else if (!currNode.isLeaf()) {
                    // A non-leaf with a child list asks the user to pick a child table. One whose
                    // child list is null asks for table configuration first. Leaf table nodes fall
                    // through and the operation continues.
                    if (null != currNode.getChildren()) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择相应的子节点进行新增。", "CoefficientTreeListPlugin_4", SWC_HCDM_FORMPLUGIN, new Object[0]));
                        args.setCancel(true);
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("请在“薪酬标准系数表”配置完成后再进行新增。", "CoefficientTreeListPlugin_3", SWC_HCDM_FORMPLUGIN, new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据焦点节点设置列表过滤Qfilter
     */
    private QFilter buildQFilter(String currNodeId) {
        TreeNode root = getTreeModel().getRoot();
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);

        // For the root this covers every table in the tree, and for a dimension it covers its
        // tables. Ids are table ids written with String.valueOf(long) in loadChildNode, so
        // Long.valueOf parses them back.
        List<String> childIds = SWCTreeListUtils.getLeafNodesId(currNode);
        Set<Long> ids = new HashSet<>(childIds.size());
        for (String childId : childIds) {
            ids.add(Long.valueOf(childId));
        }
        QFilter tableIdFilter = new QFilter("coefficienttab.id", "in", ids);

        QFilter permQfilter = getListPermQfilter(getCheckRightAppId("0VO5EV13=I9W"));
        // getListPermQfilter returns null only when the dimension-class property has no item
        // types; the table filter is then used alone.
        if (permQfilter == null) {
            return tableIdFilter;
        }
        return tableIdFilter.and(permQfilter);
    }

    /**
     * Builds one filter per item type of the "dimclass" property of hcdm_coefficient and ORs them
     * together. Each type's filter is "dimclass = type", ANDed with that base data's data rule
     * when one exists. A type with no rule keeps only the class condition, so its rows are not
     * narrowed further. Example: types A with a rule and B without give (dimclass=A and rule on
     * dimvalue) or (dimclass=B).
     */
    public static QFilter getListPermQfilter(String checkRightAppId) {
        ItemClassTypeProp property = (ItemClassTypeProp) EntityMetadataCache.getDataEntityType("hcdm_coefficient").getProperty("dimclass");
        Map<String, DynamicObjectType> itemTypes = property.getItemTypes();
        Set<String> keySets = itemTypes.keySet();
        QFilter result = null;
        for (String key : keySets) {
            QFilter classFilter = new QFilter("dimclass", "=", key);
            QFilter queryFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(checkRightAppId, "hcdm_coefficient", key);
            if (queryFilter != null) {
                // A nested rule, or one not on "id", cannot be moved onto dimvalue directly. It is
                // run against the base data to get matching ids, and dimvalue is matched against
                // those ids.
                if (!CollectionUtils.isEmpty(queryFilter.getNests(true)) || !"id".equalsIgnoreCase(queryFilter.getProperty())) {
                    DynamicObject[] dynamicObjects = new SWCDataServiceHelper(key).queryOriginalArray("id", new QFilter[]{queryFilter});
                    classFilter.and(new QFilter("dimvalue", "in", Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toSet())));
                } else {
                    // A simple rule on "id" is reused by renaming its property to dimvalue, the
                    // column that holds the base data id on a coefficient row.
                    queryFilter.__setProperty("dimvalue");
                    classFilter.and(queryFilter);
                }
            }
            if (result == null) {
                result = classFilter;
            } else {
                result.or(classFilter);
            }
        }
        return result;
    }

    /**
     * 初始化根节点
     */
    private TreeNode initRootNode() {
        TreeNode root = new TreeNode();
        // This fixed id is what beforeBindData expands, beforeDoOperation rejects and
        // loadChildNode attaches dimensions to. The empty parent id ends the recursion in
        // expandParents.
        root.setId("100000");
        root.setText(ResManager.loadKDString("薪酬标准系数表", "CoefficientTreeListPlugin_0", SWC_HCDM_FORMPLUGIN, new Object[0]));
        root.setData("");
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    private void loadChildNode() {
        TreeView treeView = this.getView().getControl("treeview");
        ITreeModel treeModel = getTreeModel();
        // 组织查询权限控制
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("0VO5EV13=I9W"), "hcdm_coefficient");
        // "1 = 1" is always true, so users with all-org permission get no org restriction on
        // coefficient tables.
        QFilter permQfilter = new QFilter("1", "=", 1);
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("hcdm_coefficienttab", hasPermOrgs, true);
            permQfilter = permQfilter.and(baseDataFilter);
        }

        DynamicObjectCollection dimObjects = queryCoeDimList();
        // With no dimensions, no tables are queried and the tree holds only the root.
        if (CollectionUtils.isEmpty(dimObjects)) {
            // 兜底
            return;
        }

        // dimIdNameMap当中存放系数维度名称，treeDataMap按维度存放系数表
        Map<Long, String> dimIdNameMap = new HashMap<>(dimObjects.size());
        // LinkedHashMap keeps the "index ASC" order of the dimension query. Only enabled
        // dimensions get an entry up front, so a disabled dimension with no tables gets no node.
        final Map<Long, List<DynamicObject>> treeDataMap = new LinkedHashMap<>(dimObjects.size());
        for (DynamicObject dimObject : dimObjects) {
            long dimId = dimObject.getLong("id");
            String dimName = dimObject.getString("name");
            dimIdNameMap.put(dimId, dimName);
            if (dimObject.getBoolean("enable")) {
                treeDataMap.put(dimId, new ArrayList<>(10));
            }
        }

        DynamicObject[] dynamicObjects = CoefficientTabServiceHelper.queryAllCoeTable(permQfilter);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long dimId = dynamicObject.getLong("coefficientdim.id");
            // A table whose dimension has no entry yet adds one after the enabled dimensions, in
            // the order tables are read. Its text is null if the dimension is missing from
            // dimObjects.
            List<DynamicObject> valueList = treeDataMap.computeIfAbsent(dimId, k -> new ArrayList<>(10));
            valueList.add(dynamicObject);
        }

        treeDataMap.forEach((dimId, dynamicObjectList) -> {
            // The dimension node's id is the dimension id, which keeps it distinct from the table
            // leaf ids below it.
            TreeNode secondLevelNode = new TreeNode("100000", String.valueOf(dimId), dimIdNameMap.get(dimId));
            secondLevelNode.setExpend(true);
            secondLevelNode.setIsOpened(true);

            dynamicObjectList.forEach(stdObject -> {
                String stdName = stdObject.getString("name");
                long stdId = stdObject.getLong("id");
                TreeNode thirdLevelNode = new TreeNode(secondLevelNode.getId(), String.valueOf(stdId), stdName);
                // Only these table nodes are leaves. beforeDoOperation accepts new bills only on
                // them, and buildQFilter collects their ids.
                thirdLevelNode.setLeaf(true);
                secondLevelNode.addChild(thirdLevelNode);
            });
            treeModel.addNodes("100000", Collections.singletonList(secondLevelNode));
        });
    }

    private DynamicObjectCollection queryCoeDimList() {
        SWCDataServiceHelper dimHelper = new SWCDataServiceHelper("hcdm_coefficientdim");
        // Loads every dimension, including disabled ones, so loadChildNode can read the names and
        // the enable flag.
        return dimHelper.queryOriginalCollection("id,number,name,enable", new QFilter[0], "index ASC");
    }

    /**
     * Shows the message in the hsbp_operationresult form as a modal dialog with no title. It
     * passes the message as HTML in errorMsg and sets hasMore to false with an empty failList.
     */
    private FormShowParameter getOperationResultParameter(String message) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsbp_operationresult");
        parameters.setShowTitle(false);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%;font-size:16px;line-height:2;margin-top:20px'>");
        buf.append(message).append("<br/>");
        parameters.setCustomParam("hasMore", Boolean.FALSE);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList",null);
        return parameters;
    }
}
