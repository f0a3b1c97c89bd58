/*
 * Builds a four-level field-source tree for the calculation person view. For each leaf it caches
 * the data needed to use the chosen field. Rule objects from hsbs_perruleobj with parentid 0
 * become the second level under the root "all", and their children become the third level, except
 * hsas_employee and hsas_pernontsprop. Field configurations from hsbs_callistfieldcfg become
 * fourth-level leaves whose id is "<third-level id>_<field number>", and each hsas_personhr node
 * instead receives the fields of all three person objects. The leaf data map goes into the page
 * cache under "cal_person_data" before the root is returned.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalPersonAddItemServiceHelper {

    private static final Long PERRULEOBJ_CALTASKID=10002L;

    /**
     * Field values left out of both field configuration queries, so these columns never become
     * leaves of the tree.
     */
    private final static String[] removeStr =  new String[]{"viewdetailresult","calpersonmark","addfiletype","onholdstatus","calstatus","taxstatus","paystatus","allotstatus","salarystatus"};

    /**
     * The page cache is written once, after the whole tree is built, so nothing is cached if a
     * query fails part way.
     */
    public TreeNode queryAndBuildTreeNode(SWCPageCache pageCache){

        //字段节点对应的类型、对象、别名，放入页面缓存
        Map<String, Map<String, Object>> cacheMap = new HashMap<>(16);

        //树节点
        TreeNode root = new TreeNode();
        //根
        root.setId("all");
        root.setParentid("");
        root.setText(ResManager.loadKDString("字段来源","CalPersonAddItemServiceHelper_0", "swc-hsas-business",new Object[0]));
        root.setIsOpened(true);

        SWCDataServiceHelper fieldObjHelper =new SWCDataServiceHelper("hsbs_perruleobj");
        // Every row except id 0 is read, and ordering by index fixes the order of second- and
        // third-level nodes, because the grouping below keeps that order inside each group.
        QFilter filter = new QFilter("id","!=",0L);

        DynamicObject[] objs = fieldObjHelper.query("id,parentid,name,number,table",new QFilter[]{filter},"index asc");
        List<DynamicObject> secondNodeObjs = Arrays.stream(objs).filter(dynObj -> dynObj.getLong("parentid") == 0L).collect(Collectors.toList());
        // Children are grouped by parent id so each second-level node finds its own children with
        // one lookup; a child whose parent is not a top-level row never reaches the tree.
        Map<Long, List<DynamicObject>> thirdNodeMap = Arrays.stream(objs).filter(dynObj -> dynObj.getLong("parentid") != 0L).collect(Collectors.groupingBy(dynObj -> dynObj.getLong("parentid")));

        List<Long> thirdTreeIdList = new ArrayList<>(10);
        List<Long> thirdPersonHrIdList = new ArrayList<>(10);
        Map<Long, TreeNode> thirdTreeMap = new HashMap<>(16);
        for (DynamicObject secondNodeObj : secondNodeObjs){
            TreeNode secondNode = new TreeNode("all",String.valueOf(secondNodeObj.getLong("id")),secondNodeObj.getString("name"),true);
            root.addChild(secondNode);
            //第二层包含的第三层元素
            List<DynamicObject> thirdNodeObjs = thirdNodeMap.get(secondNodeObj.getLong("id"));
            // A top-level object with no children stays in the tree as an empty branch.
            if(thirdNodeObjs==null) {
                continue;
            }
            for(DynamicObject thirdNodeObj : thirdNodeObjs){
                String objNumber = thirdNodeObj.getString("number");
                //主职信息 or 非提数主职信息
                if(SWCStringUtils.equals("hsas_employee",objNumber) || SWCStringUtils.equals("hsas_pernontsprop",objNumber)){
                    continue;
                }
                Long thirdTreeId = thirdNodeObj.getLong("id");
                    // Person HR nodes are kept apart because their fields are looked up by object
                    // number, not by node id.
                    if(SWCStringUtils.equals(objNumber,"hsas_personhr")){
                        thirdPersonHrIdList.add(thirdTreeId);
                    } else {
                        thirdTreeIdList.add(thirdTreeId);
                    }
                TreeNode thirdNode = new TreeNode(secondNode.getId(),String.valueOf(thirdTreeId),thirdNodeObj.getString("name"));
                thirdNode.setData(objNumber);
                secondNode.addChild(thirdNode);
                // Indexed by id so the passes below can attach field configurations to their node.
                thirdTreeMap.put(thirdTreeId,thirdNode);
            }
        }


        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        // Either array stays null when its id list is empty, which skips that query.
        DynamicObject[] filedCfgs = null;
        DynamicObject[] personHrCfgs = null;

        QFilter removeFilter = new QFilter("field", "not in",removeStr);
        if(thirdTreeIdList!=null&&thirdTreeIdList.size()>0){
            filedCfgs = helper.query("name,number,perruleobj.number,perruleobj.id,field,type",new QFilter[]{
                    new QFilter("perruleobj","in",thirdTreeIdList).and(removeFilter)
            });
        }

        if(thirdPersonHrIdList!=null&&thirdPersonHrIdList.size()>0){
            // Selected by object number, so this returns the fields of hsas_personhr,
            // hsas_employee and hsas_pernontsprop together, whatever the node ids are.
            personHrCfgs = helper.query("name,type,number,perruleobj.number,perruleobj.id,field,type",new QFilter[]{
                    new QFilter("perruleobj.number","in", Arrays.asList("hsas_personhr","hsas_employee","hsas_pernontsprop")).and(removeFilter)
            });
        }

        // A null array counts as empty; grouping by object number only changes the order in which
        // leaves are added.
        Map<String, List<DynamicObject>> filedCfgMap = Arrays.stream(filedCfgs == null ? new DynamicObject[0] : filedCfgs).collect(Collectors.groupingBy(dynObj->dynObj.getString("perruleobj.number")));
        for(Map.Entry<String, List<DynamicObject>> filedEntry : filedCfgMap.entrySet()){
                List<DynamicObject> fields = filedEntry.getValue();

                for(DynamicObject field: fields){
                        Long thirdTreeId = field.getLong("perruleobj.id");
                        TreeNode thirdNode =thirdTreeMap.get(thirdTreeId);
                    if(thirdNode==null) {
                        continue;
                    }
                    String number = field.getString("number");
                    ILocaleString name = field.getLocaleString("name");
                    // Example: a field numbered f1 under node 1001 gets the node id and cache key
                    // "1001_f1".
                    TreeNode fourthNode = new TreeNode(String.valueOf(thirdTreeId),thirdTreeId+"_"+number,name.toString());
                    thirdNode.addChild(fourthNode);
                    // An existing non-empty entry for the same key is reused and overwritten, so
                    // duplicate numbers under one node each add a leaf but leave only the last
                    // configuration's values in the cache.
                    Map<String, Object> dataMap = cacheMap.get(thirdTreeId+"_"+number);
                    if(dataMap==null||dataMap.size()==0){
                        dataMap = new HashMap<>(16);
                    }
                    String type = field.getString("type");
                    dataMap.put("type",type);
                    Long perruleobjId = field.getLong("perruleobj.id");
                    dataMap.put("perruleobjId",perruleobjId);
                    String filed = field.getString("field");
                    dataMap.put("alias",filed);
                    cacheMap.put(thirdTreeId+"_"+number, dataMap);
                }

        }
        if(personHrCfgs!=null && personHrCfgs.length>0){
            // Every hsas_personhr node receives the full set of person fields, so with two such
            // nodes each field appears twice under different keys.
            for(Long thirdTreeId : thirdPersonHrIdList){
                TreeNode thirdNode =thirdTreeMap.get(thirdTreeId);
                if(thirdNode==null) {
                    continue;
                }
                Map<String, List<DynamicObject>> personHrCfgMap = Arrays.stream(personHrCfgs).collect(Collectors.groupingBy(dynObj->dynObj.getString("perruleobj.number")));
                for(Map.Entry<String, List<DynamicObject>> filedEntry : personHrCfgMap.entrySet()){
                    List<DynamicObject> fields = filedEntry.getValue();
                    for(DynamicObject field: fields){

                        String number = field.getString("number");
                        ILocaleString name = field.getLocaleString("name");
                        String type = field.getString("type");
                        String filed = field.getString("field");
                        TreeNode fourthNode = new TreeNode(String.valueOf(thirdTreeId),thirdTreeId+"_"+number,name.toString());
                        thirdNode.addChild(fourthNode);
                        Map<String, Object> dataMap = cacheMap.get(thirdTreeId+"_"+number);
                        if(dataMap==null||dataMap.size()==0){
                            dataMap = new HashMap<>(16);
                        }
                        dataMap.put("type",type);
                        // perruleobjId is the configuration's own object, not the node: an
                        // hsas_employee field under node 1001 is cached as "1001_<number>" with
                        // the hsas_employee id.
                        Long perruleobjId = field.getLong("perruleobj.id");
                        dataMap.put("perruleobjId",perruleobjId);
                            dataMap.put("alias",filed);
                        cacheMap.put(thirdTreeId+"_"+number, dataMap);
                    }
                }
            }
        }

        // Replaces the cached value under this key with a map holding only the leaves built in
        // this call.
        pageCache.put("cal_person_data", cacheMap);

        return root;
    }



}
