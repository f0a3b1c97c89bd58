/*
 * Loads the item records that salary reports show and turns statistics tags into a column header
 * tree. Static maps, filled once when the class loads and shared by all callers, link each item
 * category to an item entity, and each entity to its select, grouping and precision fields. One
 * query path takes lists of IDs per category and returns records keyed by category, then by ID.
 * The other queries every configured entity with a status filter, a permission filter and an
 * entity-specific sort. buildStatisticstagNodes then links tag nodes into a tree and gives each
 * non-leaf tag an extra column for its own value.
 */
package kd.swc.hsas.business.salaryrpt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.common.entity.RptDisplayFieldEntity;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * @Description: 报表项目服务
 */
public class SalaryRptItemService {

    /**
     * Tag level at which a statistics tag is a leaf: it gets a plain column key and no extra self
     * column.
     */
    private static final int LEVEL_FIVE = 5;

    // region 配置化项目服务
    // key:项目类别, value:项目实体
    static Map<String, String> itemTypeToEntityCodeMap = Maps.newLinkedHashMapWithExpectedSize(5);
    // key:项目实体, value:查询字段
    static Map<String, String> itemEntityToFieldMap = Maps.newLinkedHashMapWithExpectedSize(6);
    // key:项目实体, value:分组字段
    static Map<String, String> itemGroupFieldMap = Maps.newLinkedHashMapWithExpectedSize(4);
    // key:项目实体, value:精度字段
    static Map<String, String> itemScaleFieldMap = Maps.newLinkedHashMapWithExpectedSize(4);

    static {

        // 统计标签，薪酬项目，业务数据项目，考勤业务项目，取数项目，支持项目 查询需要显示的字段
        itemEntityToFieldMap.put("hsbs_statisticstag",
            "id," + "number," + "name," + "parent.id," + "parent.number," + "parent.name," + "index," + "longnumber,"
                + "taglevel.level," + "dataprecision.scale");
        itemEntityToFieldMap.put("hsbs_salaryitem",
            "id," + "number, " + "name," + "index," + "enable, " + "datatype.storagetype,"
                + "datatype.showtype, datalength ," + "dataprecision.scale, "
                + "dataround.number, salaryitemtype," + "salaryitemtype.number," + "salaryitemtype.index,"
                + "salaryitemtype.name");
        itemEntityToFieldMap.put("hsbs_bizitem",
            "id," + "number," + "name," + "index," + "enable," + "datatype.storagetype,"
                + "datatype.showtype, datalength," + "scalelimit," + "bizitemcategory,"
                + "bizitemcategory.number," + "bizitemcategory.index," + "bizitemcategory.name");
        itemEntityToFieldMap.put("hsbs_attbizitem",
            "id," + "number," + "name," + "index," + "enable, " + "datatype.storagetype,"
                + "datatype.showtype, datalength," + "scalelimit," + "uniquecode," + "classification, "
                + "attitemtype");
        itemEntityToFieldMap.put("hsbs_fetchitem",
            "id," + "number," + "name," + "index," + "enable," + "datatype.storagetype," + "datatype.showtype,"
                + "fetchitemgroupid," + "fetchitemgroupid.number," + "fetchitemgroupid.index,"
                + "fetchitemgroupid.name," + "dataprecision.scale," + "dataround.id");
        itemEntityToFieldMap.put("hsbs_supportitem",
            "id," + "number," + "name," + "index," + "enable," + "datatype.storagetype,"
                + "datatype.showtype, datalength," + "dataprecision.scale, " + "dataround.number");

        // queryItemMap(Map) uses this map to turn each category key into the entity it queries.
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEM.getCode(), "hsbs_salaryitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEMBS.getCode(), "hsbs_bizitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ATTITEMBS.getCode(), "hsbs_attbizitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEMBC.getCode(), "hsbs_fetchitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEMSP.getCode(), "hsbs_supportitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEMTAG.getCode(), "hsbs_statisticstag");

        // Only these four entities have a grouping field, and queryItemMap(String) builds its
        // group-then-item sort from it.
        itemGroupFieldMap.put("hsbs_salaryitem", "salaryitemtype");
        itemGroupFieldMap.put("hsbs_bizitem", "bizitemcategory");
        itemGroupFieldMap.put("hsbs_attbizitem", "attitemtype");
        itemGroupFieldMap.put("hsbs_fetchitem", "fetchitemgroupid");
        // The precision field name differs by entity: business and attendance items keep it in
        // scalelimit, the others in dataprecision.scale.
        itemScaleFieldMap.put("hsbs_statisticstag", "dataprecision.scale");
        itemScaleFieldMap.put("hsbs_salaryitem", "dataprecision.scale");
        itemScaleFieldMap.put("hsbs_bizitem", "scalelimit");
        itemScaleFieldMap.put("hsbs_attbizitem", "scalelimit");
        itemScaleFieldMap.put("hsbs_supportitem", "dataprecision.scale");
        itemScaleFieldMap.put("hsbs_fetchitem", "dataprecision.scale");
    }

    public static String getItemGroupFieldCode(String entityCode) {
        return itemGroupFieldMap.get(entityCode);
    }

    /**
     * Returns the shared map itself, so a caller that changes it changes the fields every later
     * query selects.
     */
    public static Map<String, String> getItemEntityToFieldMap() {
        return itemEntityToFieldMap;
    }

    public static String getItemScaleFieldCode(String entityCode) {
        return itemScaleFieldMap.get(entityCode);
    }

    /**
     * For each category, finds the entity and its select fields and queries the records whose id
     * is in the given list. Categories whose query finds nothing get no entry, so callers must
     * allow for missing keys. Empty input returns an empty map.
     */
    public static Map<String, Map<Long, DynamicObject>> queryItemMap(Map<String, List<Long>> itemIdMap) {
        if (CollectionUtils.isEmpty(itemIdMap)) {
            return new HashMap<>(0);
        }
        // 结果Map:Map<项目类别code, Map<项目ID, 项目对象>>
        Map<String, Map<Long, DynamicObject>> ItemTypeToItemDynMap = Maps.newHashMapWithExpectedSize(itemIdMap.size());
        for (Map.Entry<String, List<Long>> itemTypeEntry : itemIdMap.entrySet()) {
            String itemType = itemTypeEntry.getKey();
            List<Long> itemIds = itemTypeEntry.getValue();
            String entityCode = itemTypeToEntityCodeMap.get(itemType);
            String selectFields = itemEntityToFieldMap.get(entityCode);
            QFilter filter = new QFilter("id", "in", itemIds);
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityCode);
            DynamicObject[] itemArry = serviceHelper.query(selectFields, new QFilter[] {filter});
            if ((itemArry == null) || (0 == itemArry.length)) {
                continue;
            }
            Map<Long, DynamicObject> itemDynMap = Maps.newHashMapWithExpectedSize(itemArry.length);
            ItemTypeToItemDynMap.put(itemType, itemDynMap);
            Arrays.stream(itemArry).forEach(obj -> {
                // If two records share an id, the later one replaces the earlier one.
                DynamicObject previous = itemDynMap.put(obj.getLong("id"), obj);
            });
        }
        return ItemTypeToItemDynMap;
    }

    /**
     * Walks itemEntityToFieldMap in insertion order, so the result keeps that entity order. Every
     * entity gets an entry, even when its collection is empty. The permitted orgs are fetched once
     * and reused for every entity's filter.
     */
    public static Map<String, DynamicObjectCollection> queryItemMap(String reportPermEntityCode) {
        // 结果Map:Map<项目实体, 数据集合>
        Map<String, DynamicObjectCollection> itemMap =
            Maps.newLinkedHashMapWithExpectedSize(itemEntityToFieldMap.size());
        HasPermOrgResult hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", reportPermEntityCode);
        for (Map.Entry<String, String> itemEntry : itemEntityToFieldMap.entrySet()) {
            String entityCode = itemEntry.getKey();
            String fieldCodes = itemEntry.getValue();
            QFilter filter = getItemFilter(reportPermEntityCode, entityCode, hasPermOrgResult);
            String groupFieldCode = itemGroupFieldMap.get(entityCode);
            String orderBys;
            // Statistics tags sort by longnumber, then number. For a grouped entity such as
            // hsbs_salaryitem the built order is
            // "salaryitemtype.index,salaryitemtype.number,index,number", which keeps items
            // together by group. Attendance items have a group field but are still sorted as one
            // flat list.
            if ("hsbs_statisticstag".equals(entityCode)) {
                orderBys = "longnumber asc, number asc";
            } else if ("hsbs_attbizitem".equals(entityCode)) {
                // 不分类
                orderBys = "index,number";
            } else if (!StringUtils.isEmpty(groupFieldCode)) {
                // 分组时，需要再分组内排序
                StringBuilder orderBysBuilder = new StringBuilder();
                orderBys = orderBysBuilder.append(groupFieldCode).append(".index,").append(groupFieldCode)
                    .append(".number,index,number").toString();
            } else {
                orderBys = "index,number";
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityCode);
            DynamicObjectCollection collection = serviceHelper.queryColl(fieldCodes, new QFilter[] {filter}, orderBys);
            itemMap.put(entityCode, collection);
        }
        return itemMap;
    }

    private static QFilter getItemFilter(String reportPermEntityCode, String entityCode,
        HasPermOrgResult hasPermOrgResult) {
        // Every entity is limited to status "C". For the month department summary report, non-tag
        // items are also limited to the amount and num storage types.
        QFilter defaultFilter = new QFilter("status", "=", "C");
        if (StringUtils.equals(reportPermEntityCode, "hsas_monthdeptsalsumrptquery") && !("hsbs_statisticstag").equals(
            entityCode)) {
            defaultFilter.and(new QFilter("datatype.storagetype", "in", Lists.newArrayList("amount", "num")));
        }
        QFilter permFilter;
        // Fetch items are limited by the data rule filter. Every other entity is limited by the
        // orgs the user has permission on.
        switch (entityCode) {
            // 取数项目：按数据规则过滤，不做主数据范围控制
            case "hsbs_fetchitem":
                permFilter = getNoControlItemFilter(entityCode);
                break;
            // 默认:主数据范围控制
            default:
                permFilter = getControlItemFilter(entityCode, hasPermOrgResult);

        }
        // A null permission filter means no extra limit: the user has permission on all orgs, or
        // no data rule applies.
        if (permFilter != null) {
            defaultFilter.and(permFilter);
        }
        // Business items and attendance business items split the same classification value "1":
        // hsbs_bizitem excludes it and hsbs_attbizitem requires it.
        if ("hsbs_bizitem".equals(entityCode)) {
            // 项目分类- 非 薪酬业务项目
            defaultFilter.and(new QFilter("classification", "!=", "1"));
        } else if ("hsbs_attbizitem".equals(entityCode)) {
            // 项目分类- 薪酬业务项目
            defaultFilter.and(new QFilter("classification", "=", "1"));
        }
        return defaultFilter;
    }

    /**
     * 数据范围进行控制
     */
    private static QFilter getControlItemFilter(String entityCode, HasPermOrgResult hasPermOrgResult) {
        // Permission on all orgs adds no filter.
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return null;
        }
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        // 1=2
        QFilter permFilter = new QFilter("1", "=", 2);
        // With no permitted org, the always-false 1=2 filter stays and the query returns no rows.
        // Otherwise the base data filter for those orgs is used.
        if (hasPermOrgs.size() > 0) {
            // 包含子数据
            permFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityCode, hasPermOrgs, true);
        }
        return permFilter;
    }

    /**
     * Fetches the data rule filters for this entity. No rules means no limit, so it returns null.
     */
    private static QFilter getNoControlItemFilter(String entityCode) {
        List<QFilter> filters =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                entityCode, "47150e89000000ac");
        if (CollectionUtils.isEmpty(filters)) {
            return null;
        }
        // The other filters are ANDed onto the first one, so that first filter object is changed
        // in place.
        QFilter filter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            filter.and(filters.get(i));
        }
        return filter;
    }

    /**
     * 构建统计标签树形表头，结果挂在第一行标头节点的子节点下
     * 
     * @param firstNodeMap 第一行标头
     * @param itemEntry 统计标签
     * @param defaultColWidth 默认列宽度
     */
    public static void buildStatisticstagNodes(Map<String, RptDisplayColumnEntity> firstNodeMap,
        Map.Entry<String, DynamicObjectCollection> itemEntry, int defaultColWidth) {
        String entityCode = itemEntry.getKey();
        DynamicObjectCollection itemDyns = itemEntry.getValue();
        // Column keys start with the tag category code plus "_". A non-leaf tag with id 7 gets key
        // "parent_<code>_7" plus a self column "<code>_7". A level-five tag with id 9 gets only
        // "<code>_9".
        String itemPre = SalaryRptItemTypeEnum.getCodeByEntityCode(entityCode) + "_";
        List<RptDisplayColumnEntity> nodeList = new ArrayList<>(itemDyns.size());
        // The root is the first-row header stored under the entity code. Top-level tags use that
        // same code as their parent key, so they hang under it.
        RptDisplayColumnEntity rootNode = firstNodeMap.get(entityCode);
        if (rootNode != null) {
            nodeList.add(rootNode);
        }
        RptDisplayColumnEntity itemNode = null;
        // 存放当前节点自身的子节点信息
        RptDisplayColumnEntity childrenNode = null;
        Map<String, List<RptDisplayColumnEntity>> dataMap = new HashMap<>(itemDyns.size());
        Map<String, String> nodeRelMap = new HashMap<>(itemDyns.size());
        // 父节点id
        long parentId = 0;
        // 存放当前节点数据
        Map<String, RptDisplayColumnEntity> selfNodeMap = new HashMap<>(itemDyns.size());
        String parentValue = null;
        // For each tag, builds its node, records the child-to-parent key in nodeRelMap and appends
        // the node to its parent's list in dataMap.
        for (DynamicObject obj : itemDyns) {
            itemNode = getRptDisplayColumnEntityObj(defaultColWidth, itemPre, obj, false);
            parentId = obj.getLong("parent.id");
            // 设置二级标头名称
            if (parentId != 0) {
                // Builds the same "parent_" key that getRptDisplayColumnEntityObj gives a non-leaf
                // tag, so the lookup finds the parent's node.
                parentValue = "parent_" + itemPre + parentId;
                itemNode.setSecondaryHeader(obj.getString("parent.name"));
            } else {
                parentValue = entityCode;
            }
            nodeRelMap.put(itemNode.getFieldValue(), parentValue);

            List<RptDisplayColumnEntity> childrenList =
                dataMap.computeIfAbsent(parentValue, single -> new ArrayList<>(10));
            // 关系中添加当前节点
            childrenList.add(itemNode);
            // 添加到列表中
            nodeList.add(itemNode);

            // 构建当前节点数据信息
            if (LEVEL_FIVE != obj.getInt("taglevel.level")) {
                // A non-leaf tag also gets a copy with a leaf key. addSelfNode later makes it the
                // first child, so the tag's own value has a column beside its children.
                childrenNode = getRptDisplayColumnEntityObj(defaultColWidth, itemPre, obj, true);
                childrenNode.setSecondaryHeader(itemNode.getSecondaryHeader());
                selfNodeMap.put(itemNode.getFieldValue(), childrenNode);
            }
        }
        // 使用节点id为key，生成一个节点Map
        Map<String, RptDisplayColumnEntity> nodeMap =
            nodeList.stream().collect(Collectors.toMap(RptDisplayFieldEntity::getFieldValue, Function.identity()));
        // Collectors.toMap throws IllegalStateException if two nodes share a field value. Each
        // node then attaches its dataMap child list to its parent.
        for (RptDisplayColumnEntity node : nodeList) {
            assembleNodeData(node, nodeMap, dataMap, nodeRelMap);
        }
        // Once the tree is linked, walks down from each top-level node and inserts the self
        // columns.
        if (rootNode != null && rootNode.getChildren() != null) {
            for (RptDisplayColumnEntity node : rootNode.getChildren()) {
                addSelfNode(selfNodeMap, node.getChildren(), node);
            }
        }
    }

    @NotNull
    private static RptDisplayColumnEntity getRptDisplayColumnEntityObj(int defaultColWidth, String itemPre,
        DynamicObject obj, boolean isChildNode) {
        RptDisplayColumnEntity itemNode = new RptDisplayColumnEntity();
        // A leaf key is used for the self copy and for level-five tags. Every other tag gets the
        // "parent_" key that its children point to.
        if (isChildNode || LEVEL_FIVE == obj.getInt("taglevel.level")) {
            // 当前节点作为子节点
            itemNode.setFieldValue(itemPre + obj.getLong("id"));
        } else {
            // 当前节点作为父节点
            itemNode.setFieldValue("parent_" + itemPre + obj.getLong("id"));
        }
        itemNode.setFieldName(obj.getString("name"));
        itemNode.setColumnWidth(defaultColWidth);
        itemNode.setFieldAlias(itemNode.getFieldValue());
        // Every tag column takes the field type stored under "num" in SalaryRptService's map.
        itemNode.setFieldType((String) SalaryRptService.getRlsMap().get("num"));
        return itemNode;
    }

    /**
     * 装配节点数据
     */
    private static void assembleNodeData(RptDisplayColumnEntity node, Map<String, RptDisplayColumnEntity> nodeMap,
        Map<String, List<RptDisplayColumnEntity>> dataMap, Map<String, String> nodeRelMap) {
        // Sets the parent's children to the dataMap list itself, so nodes added to that list later
        // also appear under the parent.
        String id = node.getFieldValue();
        String parentId = nodeRelMap.get(id);
        if (SWCStringUtils.isNotEmpty(parentId)) {
            RptDisplayColumnEntity parentNode = nodeMap.get(parentId);
            // A parent that was not loaded leaves the node unattached.
            if (parentNode == null) {
                return;
            }
            List<RptDisplayColumnEntity> parentChildList =
                dataMap.computeIfAbsent(parentId, single -> new ArrayList<>(10));
            parentNode.setChildren(parentChildList);
            List<RptDisplayColumnEntity> childList = dataMap.get(id);
            // A node with no children stops here. Its parent still gets linked when the loop
            // reaches that parent.
            if (SWCListUtils.isEmpty(childList)) {
                return;
            }
            node.setChildren(childList);

            // 递归处理父节点，直到根节点为止
            String itemPre = "hsbs_statisticstag";
            // Recursion goes up until the parent key is the entity code, which is the root's key.
            if (!SWCStringUtils.equals(itemPre, parentId)) {
                assembleNodeData(parentNode, nodeMap, dataMap, nodeRelMap);
            }
        }
    }

    /**
     * 装配子列表最上层节点
     */
    private static void addSelfNode(Map<String, RptDisplayColumnEntity> selfNodeMap,
        List<RptDisplayColumnEntity> nodeList, RptDisplayColumnEntity node) {
        // Only non-leaf tags have a self copy. Leaves and nodes without one are left unchanged.
        RptDisplayColumnEntity selfNode = selfNodeMap.get(node.getFieldValue());
        if (selfNode == null) {
            return;
        }
        // A node without a children list gets a new list that holds only its self copy.
        if (nodeList == null) {
            nodeList = new ArrayList<>(10);
            nodeList.add(selfNode);
            node.setChildren(nodeList);
            return;
        }
        // Handles the children first, then inserts the self copy at index 0, so the tag's own
        // column leads its group.
        for (RptDisplayColumnEntity temp : nodeList) {
            addSelfNode(selfNodeMap, temp.getChildren(), temp);
        }
        // 添加当前节点
        nodeList.add(0, selfNode);
    }
}
