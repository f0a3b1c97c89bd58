/*
 * Supports the salary report pages: it resolves report field definitions, keeps per-user display
 * settings, walks a field tree by keyword, copies display schemes and caches report-type data in
 * the page cache. Field lookups are instance state, loaded lazily per report form, while every
 * other method is static and works on the view, page cache or scheme object passed in. Display
 * settings are read from the page cache first, then the database, then defaults, and each result
 * is written back to the cache. Scheme copies get a fresh primary key, the current user as creator
 * and cleared share and default flags before they are saved.
 */
package kd.swc.hsas.business.salaryrpt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryrpt.entity.SchemeAdvanceInfo;
import kd.swc.hsbp.business.report.RptShowNodeHelper;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeHelper;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryRptService {
    String rptFormId;
    private static final String CACHE_ROOTNODE = "rootnode";
    public static final String KEY_SOURCE_ID = "sourceid";
    private static final Map<String, String> RLS_MAP;

    static {
        // Maps short data-type keys to the type names the report uses, for example "num" to
        // "decimal" and "bool" to "boolean"; the map is built once when the class loads and is
        // handed out by getRlsMap.
        final Map<String, String> map = new HashMap<>(16);
        map.put("num", "decimal");
        map.put("amount", "amount");
        map.put("text", "text");
        map.put("int", "integer");
        map.put("date", "date");
        map.put("bool", "boolean");
        RLS_MAP = map;
    }

    /**
     * Holds field nodes keyed as RptShowNodeHelper returns them; a second map built alongside it
     * keys the same nodes by their query field, and refreshField fills both, so they are only ever
     * loaded together.
     */
    private Map<String,RptShowNodeVo> fieldMap ;
    //字段别名作为key
    private Map<String,RptShowNodeVo> fieldAliasMap ;

    public SalaryRptService(String rptFormId) {
        this.rptFormId = rptFormId;
    }

    /**
     * Reloads both maps for rptFormId; a null or empty result becomes an empty map, so the getters
     * see a non-null map and do not query again on each call.
     */
    public void refreshField(){
        this.fieldMap = RptShowNodeHelper.queryRptShowNodeMap(rptFormId);
        if (CollectionUtils.isEmpty(this.fieldMap)){
            this.fieldMap = Maps.newHashMapWithExpectedSize(0);
        }
        //用字段别名作为key
        this.fieldAliasMap = Maps.newHashMapWithExpectedSize(this.fieldMap.size());
        for (Map.Entry<String,RptShowNodeVo> nodeVoEntry:this.fieldMap.entrySet()){
            RptShowNodeVo nodeVo = nodeVoEntry.getValue();
            // If two nodes share the same query field, only the one put last remains in the alias
            // map.
            this.fieldAliasMap.put(nodeVo.getQueryField(),nodeVo);
        }
    }

    /**
     * Loads the maps on first use; the key is looked up in the map as RptShowNodeHelper keyed it,
     * and null is returned for an unknown key.
     */
    public RptShowNodeVo getSelectFieldAtt(String key){
        if (this.fieldMap == null){
            refreshField();
        }
        return this.fieldMap.get(key);
    }

    /**
     * Same lazy load as getSelectFieldAtt, but the key is a node's query field, not its key in the
     * primary map.
     */
    public RptShowNodeVo getFieldAliasAtt(String key){
        if (this.fieldAliasMap == null){
            refreshField();
        }
        return this.fieldAliasMap.get(key);
    }

    public static Map<String, String> getRlsMap() {
        return RLS_MAP;
    }

    /**
     * 缓存展示设置
     * @param view
     * @param reportType
     * @param sumtype
     */
    public static void updateDisplaySettingCache(IFormView view, int reportType, int sumtype,boolean isShowTotal){
        // Builds the setting map from the three values and marks it with isLoad, which the map
        // read from the database does not carry, then stores it under the per-user key.
        Map<String,Object>map = new HashMap<>(16);
        map.put("reporttype",reportType);
        map.put("sumtype",sumtype);
        map.put("isshowtotal",isShowTotal);
        map.put("isLoad", Boolean.TRUE);
        SalaryRptService.updateDisplaySettingCache(view,map,reportType);
    }

    /**
     * 更新展示设置缓存
     * @param view
     * @param map
     * @param reportType
     */
    public static void updateDisplaySettingCache(IFormView view,Map<String,Object>map, int reportType){
        // The key joins a fixed prefix, the user id and the report type with no separator: user
        // "100" and report type 2 give "rptDispalySetting_1002".
        SWCPageCache pageCache = new SWCPageCache(view);
        
        String userId = RequestContext.get().getUserId();
        String key = "rptDispalySetting_"+ userId + reportType;
        pageCache.put(key,map);
    }

    /**
     * 获取缓存展示设置
     * @param view
     * @param reportType
     * @return
     */
    public static Map<String, Object> getDisplaySettingCache(IFormView view,int reportType){
        // Returns null when nothing was cached for this user and report type, which
        // getDisplaySetting uses as its signal to read the database.
        String key = "rptDispalySetting_"+ RequestContext.get().getCurrUserId() + reportType;
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String,Object> map = pageCache.get(key,HashMap.class);
        return map;
    }

    /**
     * 从DB查询展示设置
     * @param reportType
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDisplaySettingFromDB(int reportType){
        // Looks up one saved setting row for the current user and report type; the report type is
        // compared as a string.
        long userId = RequestContext.get().getCurrUserId();
        QFilter reporttypeFilter = new QFilter("reporttype", "=", String.valueOf(reportType));
        QFilter userIdFilter = new QFilter("operateuser.id", "=", userId);
        QFilter[] filters = new QFilter[]{userIdFilter,reporttypeFilter};
        String fields = "sumtype,reporttype, operateuser, isshowtotal";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisset");
        DynamicObject info = helper.queryOne(fields, filters);
        Map<String, Object> map = new HashMap<>(16);
        // No saved row yields null rather than an empty map, so the caller can tell the two apart
        // and fall back to defaults.
        if(info == null){
            return null;
        }
        map.put("reporttype",info.getInt("reporttype"));
        map.put("sumtype",info.getInt("sumtype"));
        map.put("isshowtotal",info.getBoolean("isshowtotal"));
        return map;
    }

    /**
     * 获取展示设置的缓存
     * @param view
     * @param reportType
     * @return
     */
    public static Map<String, Object> getDisplaySetting(IFormView view,int reportType) {
        // Whichever source supplies the setting, it is written to the page cache, so later calls
        // for the same user and report type are served from the cache.
        Map<String, Object> settingMap = SalaryRptService.getDisplaySettingCache(view,reportType);
        // The page cache is checked first, then the database. If the database holds no row, the
        // defaults (report type as given, sumtype 2, totals shown) are cached, then read back from
        // the cache and returned.
        if(settingMap == null){
            settingMap = SalaryRptService.getDisplaySettingFromDB(reportType);
            if(settingMap == null){
                SalaryRptService.updateDisplaySettingCache(view,reportType,2,true);    //默认展示设置
                settingMap = SalaryRptService.getDisplaySettingCache(view,reportType);
            }else{
                SalaryRptService.updateDisplaySettingCache(view,settingMap,reportType);
            }
            
        }
        return settingMap;
    }
    
    /**
     * 关键字搜索
     * @param searchText 关键字
     * @param iFormView 当前界面
     * @param isSelected 是否需要选择树节点
     */
    public static void searchTreeNode(String searchText, IFormView iFormView, boolean isSelected) {
        // The serialized root nodes are written to the page cache under "rootnode" elsewhere;
        // without them there is nothing to search, so the method returns at once.
        SWCPageCache swcPageCache = new SWCPageCache(iFormView);
        String rootNode = swcPageCache.get(CACHE_ROOTNODE, String.class);
        if(rootNode == null){
            return;
        }
        List<TreeNode> rootNodes = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rootNode);
        IPageCache pageCache = iFormView.getService(IPageCache.class);
        TreeView treeView = iFormView.getControl("treeviewap");
        // Keys are scoped by page id: the full match list, the list being stepped through, the
        // last search text and the index of the next match to visit.
        String searchNodesCacheKey = iFormView.getPageId() + "_searchNodes";
        String matchNodesCacheKey = iFormView.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = iFormView.getPageId() + "_oldSearchText";
        String searchIndexCacheKey = iFormView.getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // Cached matches are reused only when the text is unchanged, or no earlier text was
        // stored, and a match list is cached; any new text searches the tree again and restarts at
        // index 0.
        boolean flag =  (oldSearchText == null || oldSearchText.equals(searchText)) && !SWCStringUtils.isEmpty(matchNodesCache);
        if (flag) {
            String treeViewNode = pageCache.get(searchNodesCacheKey);
            // The stepping list is preferred over the full match list when both exist, so a repeat
            // search continues where the last one stopped.
            if (SWCStringUtils.isEmpty(treeViewNode)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(treeViewNode, TreeNode.class);
            }
        } else {
            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }

        // No matches: the search is run again and all caches are reset to that result and index 0
        // before the user is told nothing was found.
        if (treeNodes.isEmpty()) {

            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            iFormView.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "SalaryRptService_3", "swc-hsas-business", new Object[0]));
        } else {
            if (SWCStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // Steps through matches one per call: with 3 matches and isSelected true, calls
                // select nodes 0, 1 and 2, the fourth call reports the search complete and resets
                // the index to 0. With isSelected false the index never advances.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    TreeNode treeNode = treeNodes.get(indexCache);
                    if (isSelected) {
                        keyWordSearchSelected(treeView, iFormView, pageCache, searchIndexCacheKey, indexCache, treeNode);
                    }
                } else {
                    iFormView.showTipNotification(ResManager.loadKDString("已完成搜索。", "SalaryRptService_4", "swc-hsas-business", new Object[0]));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // With no stored index, the first match is revealed and focused, but not checked
                // or clicked.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 获取树形节点
     * @param rootNodes 根节点
     * @param searchText 关键字
     */
    private static List<TreeNode> getNodes(List<TreeNode> rootNodes, String searchText) {
        // Collects matches from every root, in root order; the LinkedList and the constant 16 go
        // straight to TreeNode.getTreeNodeListByText, which does the matching.
        List<TreeNode> nodes = new ArrayList<>(10);
        for (TreeNode rootNode : rootNodes) {
            nodes.addAll(rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16));
        }
        return nodes;
    }

    /**
     * @param treeView 树形容器
     * @param iFormView 当前界面
     * @param pageCache
     * @param searchIndexCacheKey
     * @param indexCache
     * @param treeNode
     */
    private static void keyWordSearchSelected(TreeView treeView, IFormView iFormView, IPageCache pageCache, String searchIndexCacheKey, int indexCache, TreeNode treeNode) {
        // Reveals the match under its parent, then clears every checked node so the match is the
        // only one checked before the click event is raised for it.
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        TreeView tree = iFormView.getControl("treeviewap");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        treeView.uncheckNodes(checkedNodeIds);
        treeView.checkNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        // Advancing the stored index here is what moves the next search call to the following
        // match.
        indexCache++;
        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
    }

    /**
     * 复制展示方案，并作为一个新的展示方案返回
     * @param returnData
     * @return
     */
    public static DynamicObject copyDisplayScheme(String reportFormId,String pkId,Map<String, Object> returnData) {
        // Copies a stored scheme under a new name and description for the given report form; a
        // null id or null data returns null, and an id that is not a number makes Long.parseLong
        // throw.
        if(pkId == null || returnData == null){
            return null;
        }
        
        DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(Long.parseLong(pkId));
        
        DynamicObject newCopyDyObj = SalaryRptService.copyDynamicObj(shareSchemeObj);
        
        Object schemeName = returnData.get("name");
        Object schemeDesc = returnData.get("schemedesc");
        newCopyDyObj.set("name", schemeName);
        newCopyDyObj.set("schemedesc", schemeDesc);
        newCopyDyObj.set("reportformid", reportFormId);
        newCopyDyObj.set("createtime", new Date());
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // The saved object comes from saveOne, so the caller gets what was persisted, not the
        // in-memory copy.
        DynamicObject result = (DynamicObject)serviceHelper.saveOne(newCopyDyObj);
        return result;
    }

    /**
     * Copies one scheme to another report form and records the source scheme's id under sourceid,
     * so a copy can be traced back to where it came from.
     */
    public static DynamicObject copyDisplayScheme(Long sourceSchmId, String reportFormId) {
        if (sourceSchmId == null) {
            return null;
        }

        DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(sourceSchmId);
        
        DynamicObject newCopyDyObj = SalaryRptService.copyDynamicObj(shareSchemeObj);
        newCopyDyObj.set("reportformid", reportFormId);

        // One Date is used for both times, so a fresh copy has equal create and modify times.
        Date currTime = new Date();
        newCopyDyObj.set("createtime", currTime);
        newCopyDyObj.set("modifytime", currTime); // 更新修改记录时间

        newCopyDyObj.set(KEY_SOURCE_ID, sourceSchmId);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        DynamicObject result = (DynamicObject)serviceHelper.saveOne(newCopyDyObj);
        return result;
    }

    /**
     * Batch form of copyDisplayScheme: all copies are saved in one call and returned keyed by
     * their source scheme id.
     */
    public static Map<Long, DynamicObject> copyDisplaySchemes(Collection<Long> sourceSchemeIds, String reportFormId) {
        if (CollectionUtils.isEmpty(sourceSchemeIds)) {
            return Maps.newLinkedHashMapWithExpectedSize(0);
        }

        DynamicObject[] shareSchemeObjs = SalaryRptService.queryRptDisplaySchemeObjs(sourceSchemeIds);
        // Ids that match no rows give an empty map, the same as an empty id list.
        if (ArrayUtils.isEmpty(shareSchemeObjs)) {
            return Maps.newLinkedHashMapWithExpectedSize(0);
        }

        List<DynamicObject> newCopyDyObjs = Lists.newArrayListWithExpectedSize(shareSchemeObjs.length);
        for (DynamicObject shareSchemeObj : shareSchemeObjs) {
            DynamicObject newCopyDyObj = SalaryRptService.copyDynamicObj(shareSchemeObj);
            newCopyDyObj.set("reportformid", reportFormId);

            Date currTime = new Date();
            newCopyDyObj.set("createtime", currTime);
            newCopyDyObj.set("modifytime", currTime);

            // The source id is read from the queried row, which is also the key of the returned
            // map.
            newCopyDyObj.set(KEY_SOURCE_ID, shareSchemeObj.getLong("id"));
            newCopyDyObjs.add(newCopyDyObj);
        }

        // 批量保存
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        serviceHelper.save(newCopyDyObjs.toArray(new DynamicObject[0]));

        // The map holds the in-memory copies built above, each already carrying the id from
        // copyDynamicObj; unlike the empty results, it is built by Collectors.toMap and its order
        // is not guaranteed.
        return newCopyDyObjs.stream().collect(Collectors.toMap(ele -> ele.getLong(KEY_SOURCE_ID), ele -> ele));
    }

    /**
     * Loads one scheme from the display scheme entity with all selectable properties plus each
     * entry row's seq, so copies can be rebuilt from the full row.
     */
    public static DynamicObject queryRptDisplaySchemeObj(Long pkId) {
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_salaryrptdisplayschm");
        selectProperties += ", entryentity.seq";
        QFilter qFilter = new QFilter("id", QCP.equals, pkId);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        return serviceHelper.queryOne(selectProperties, new QFilter[] {qFilter});
    }

    /**
     * Same as the single-id query, but against any scheme entity named by the caller.
     */
    public static DynamicObject queryRptDisplaySchemeObj(String schemeEntity, Long pkId) {
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties(schemeEntity);
        selectProperties += ", entryentity.seq";
        QFilter qFilter = new QFilter("id", QCP.equals, pkId);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(schemeEntity);
        return serviceHelper.queryOne(selectProperties, new QFilter[] {qFilter});
    }
    
    /**
     * Loads several schemes by id with the same property list as the single-id query.
     */
    public static DynamicObject[] queryRptDisplaySchemeObjs(Collection<Long> pkIds) {
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_salaryrptdisplayschm");
        selectProperties += ", entryentity.seq";
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        return serviceHelper.query(selectProperties, new QFilter[] {qFilter});
    }
    
    public static DynamicObject copyDynamicObj(DynamicObject shareSchemeObj) {
        // Field lists come from the metadata of the source object's own entity, so any scheme
        // entity can be copied, not only the display scheme.
        String entityNumber = shareSchemeObj.getDataEntityType().getName();
        MainEntityType mainEntityType = (MainEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
        
        // 所有分录
        List<String> entryEntities = SWCHisBaseDataHelper.getEntryEntitys(mainEntityType);
        // 所有字段
        Map<String, List<String>> fieldMaps = SWCHisBaseDataHelper.getEntityFieldsMap(mainEntityType);
        
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
        
        DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
        // 重设pkId
        Long pkId = ORM.create().genLongId(mainEntityType);
        for (String fieldName : fieldMaps.get(entityNumber)) {
            if (fieldName.equals("id")) {
                emptyDynamicObject.set("id", pkId);
                continue;
            }
            // 设置用户
            if (fieldName.equals("creator") || fieldName.equals("modifier")) {
                emptyDynamicObject.set(fieldName, RequestContext.get().getUserId());
                continue;
            }

            // 重置共享和默认标记
            if (fieldName.equals("sharescheme") || fieldName.equals("defaultscheme")) {
                // A copy is never shared or default, whatever the source was.
                emptyDynamicObject.set(fieldName, "0");
                continue;
            }
            
            emptyDynamicObject.set(fieldName, shareSchemeObj.get(fieldName));
        }
        
        // Entry collections that are null or empty are skipped, so the copy keeps the empty
        // collection the new object was created with.
        for (String entryEntity : entryEntities) {
            DynamicObjectCollection coll = shareSchemeObj.getDynamicObjectCollection(entryEntity);
            if(coll == null || coll.isEmpty()){
                continue;
            }
            
            List<String> entryFields = fieldMaps.get(entryEntity);
            copyEntryEntities(serviceHelper, emptyDynamicObject, entryEntity, entryFields, coll);
        }
        
        return emptyDynamicObject;
    }
    
    /**
     * Appends one new entry row per source row, copying only the listed entry fields.
     */
    private static void copyEntryEntities(SWCDataServiceHelper serviceHelper, DynamicObject dynamicObject, String entryEntity, List<String> entryFields, DynamicObjectCollection coll) {

        DynamicObjectCollection newColl = dynamicObject.getDynamicObjectCollection(entryEntity);
        int index = 1;
        for (DynamicObject entryDyObj : coll) {
            DynamicObject newEntryDy = serviceHelper.generateEmptyEntryDynamicObject(entryEntity);
            for (String entryField : entryFields) {
                newEntryDy.set(entryField, entryDyObj.get(entryField));
            }
            // Rows are renumbered from 1 in iteration order: source rows with seq 2, 5 and 9
            // become 1, 2 and 3.
            newEntryDy.set("seq", index);
            newColl.add(newEntryDy);
            index++;
        }
    }
    
    /**
     * 查询当前用户对该报表的默认方案Id
     * @param reportFormId
     * @return
     */
    public static DynamicObject queryDefaultScheme(String reportFormId){
        // Finds the current user's default scheme for a report form; only the defaultscheme field
        // is loaded, and a missing scheme gives null.
        QFilter filter = new QFilter("creator", QCP.equals, Long.valueOf(RequestContext.get().getUserId()));
        filter.and(new QFilter("defaultscheme", QCP.equals, Boolean.TRUE));
        filter.and(new QFilter("reportformid", QCP.equals, reportFormId));
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        return serviceHelper.queryOne("defaultscheme", new QFilter[] {filter});
    }
    
    /**
     * Iterates with a zero-based index passed to the action beside each element; null elements or
     * action throw NullPointerException before any iteration.
     */
    public static <T> void forEach(Iterable<? extends T> elements, BiConsumer<Integer, ? super T> action) {
        Objects.requireNonNull(elements);
        Objects.requireNonNull(action);
    
        int index = 0;
        for (T element : elements) {
            action.accept(index++, element);
        }
    }

    /**
     * 获取表单的报表类型.
     * @param pageId
     * @param formId
     * @return
     */
    public static RptTypeVo getRptTypeVo(String pageId, String formId) {
        // Wraps the page id in a PageCache so the lookup shares the cache used by the IPageCache
        // overload.
        return getRptTypeVo(new PageCache(pageId), formId);
    }

    /**
     * 获取表单的报表类型.
     * @param pageCache
     * @param formId
     * @return
     */
    public static RptTypeVo getRptTypeVo(IPageCache pageCache, String formId) {
        // The cache key holds no form id, so once a page has cached a report type, later calls on
        // that page return it whatever formId they pass.
        if (pageCache == null) {
            return null;
        }

        String rptTypeVoStr = pageCache.get("cache_rpttypevo");
        RptTypeVo rptTypeVo;
        if (StringUtils.isEmpty(rptTypeVoStr)) {
            rptTypeVo = RptTypeHelper.querytRptTypeVo(formId);
            // A form with no report type configured stops the caller with a business exception
            // instead of returning null.
            if (rptTypeVo == null) {
                throw new KDBizException(ResManager.loadKDString("报表类型配置为空，请联系管理员增加配置。", "SalaryRptAbstractForm_0", "swc-hsas-formplugin", new Object[0]));
            }

            pageCache.put("cache_rpttypevo", SerializationUtils.serializeToBase64(rptTypeVo));
        } else {
            rptTypeVo = (RptTypeVo) SerializationUtils.deSerializeFromBase64(rptTypeVoStr);
        }
        return rptTypeVo;
    }

    /**
     * 获取页面缓存中的更多过滤字段。
     * @param pageCache
     * @param formId
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<RptShowNodeVo> getMoreFilterNodes(IPageCache pageCache, String formId) {
        // Caches the extra filter nodes per page under a key with no form id; a null result is
        // stored as an empty list so the helper is not queried again on that page.
        if (pageCache == null) {
            return null;
        }
        String moreFilterNodesStr = pageCache.get("cache_morefilternodes");
        List<RptShowNodeVo> moreFilterNodes;
        if (StringUtils.isEmpty(moreFilterNodesStr)) {
            moreFilterNodes = RptShowNodeHelper.getMoreFilterNodes(formId);
            if (moreFilterNodes == null) {
                moreFilterNodes = Lists.newArrayListWithCapacity(0);
            }
            pageCache.put("cache_morefilternodes", SerializationUtils.serializeToBase64(moreFilterNodes));
        } else {
            moreFilterNodes = (List<RptShowNodeVo>) SerializationUtils.deSerializeFromBase64(moreFilterNodesStr);
        }
        return moreFilterNodes;
    }

    /**
     * Copies the difference and change-display flags and their display names from a scheme row; a
     * null row yields a SchemeAdvanceInfo with its default values.
     */
    public static SchemeAdvanceInfo buildSchemeAdvanceInfo(DynamicObject schemeDyn) {

        SchemeAdvanceInfo schemeAdvanceInfo = new SchemeAdvanceInfo();
        if (schemeDyn == null) {
            return schemeAdvanceInfo;
        }

        // 数值差异设置
        schemeAdvanceInfo.setDiffValShow(schemeDyn.getBoolean("isdiffvalshow"));
        schemeAdvanceInfo.setDiffValShowName(schemeDyn.getString("diffvalshowname"));
        // 比率差异设置
        schemeAdvanceInfo.setDiffRateShow(schemeDyn.getBoolean("isdiffrateshow"));
        schemeAdvanceInfo.setDiffRateShowName(schemeDyn.getString("diffrateshowname"));
        // 变化记录合并展示
        schemeAdvanceInfo.setShowUnChng(schemeDyn.getBoolean("isshowunchng"));
        schemeAdvanceInfo.setShowAdd(schemeDyn.getBoolean("isshowadd"));
        schemeAdvanceInfo.setShowDel(schemeDyn.getBoolean("isshowdel"));
        schemeAdvanceInfo.setChngRecShowDiv(schemeDyn.getBoolean("ischngrecshowdiv"));

        // 差异明细合并展示
        schemeAdvanceInfo.setDiffValShowDiv(schemeDyn.getBoolean("isdiffvalshowdiv"));

        return schemeAdvanceInfo;
    }

    /**
     * Rebuilds the advanceinfo JSON from the flag fields on the same object, so it must run after
     * those flags are set and before the scheme is saved to keep the two in step.
     */
    public static void setSchemeAdvanceInfo(DynamicObject schemeDyn) {
        if (schemeDyn == null) {
            return;
        }

        SchemeAdvanceInfo advanceInfo = buildSchemeAdvanceInfo(schemeDyn);
        // 保存高级设置json数据
        schemeDyn.set("advanceinfo", SerializationUtils.toJsonString(advanceInfo));
    }

    /**
     * Reads the advance settings from the scheme's advanceinfo field.
     */
    public static SchemeAdvanceInfo getSchemeAdvanceInfo(DynamicObject schemeDyn) {
        return getSchemeAdvanceInfo(schemeDyn.getString("advanceinfo"));
    }

    /**
     * Returns null rather than a default object when nothing was stored.
     */
    public static SchemeAdvanceInfo getSchemeAdvanceInfo(String advanceInfoStr) {
        if (StringUtils.isEmpty(advanceInfoStr)) {
            return null;
        }

        SchemeAdvanceInfo advanceInfo = (SchemeAdvanceInfo) SerializationUtils.fromJsonString(advanceInfoStr, SchemeAdvanceInfo.class);
        return advanceInfo;
    }

    /**
     * Uses the reportformid custom parameter when it is set and its text is not empty; otherwise
     * the parent form id stands in for it.
     */
    public static String getReportFormId(FormShowParameter formShowParameter) {
        Object customParam = formShowParameter.getCustomParam("reportformid");
        if (null != customParam && !SWCStringUtils.isEmpty(customParam.toString())) {
            return String.valueOf(customParam);
        } else {
            return formShowParameter.getParentFormId();
        }
    }

    /**
     * 维度字段启用字段标签，否则禁用字段标签.
     * @param view
     */
    public static void setFieldTagEnable(IFormView view) {
        // Enables the field tag cell only on entry rows marked as dimension fields; an empty
        // isdimension or "0" disables it, and the row index i selects the cell.
        FieldEdit fieldTagCtl = view.getControl("fieldtag");
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection fieldEntry = dataEntity.getDynamicObjectCollection("entryentity");
        String isDimension;
        for (int i = 0; i < fieldEntry.size(); i++) {
            //是否维度字段
            DynamicObject fieldDyn = fieldEntry.get(i);
            isDimension = fieldDyn.getString("isdimension");
            if (StringUtils.isEmpty(isDimension) || StringUtils.equals(isDimension, "0")) {
                // 设置字段不可用
                fieldTagCtl.setEnable("", false, i);
            } else {
                // 设置字段可用
                fieldTagCtl.setEnable("", true, i);
            }
        }
    }
}
