/*
 * Fills in the group content of payroll scenes that have none, then disables its own schedule. All
 * hsas_payrollscene records are loaded with their calc list rule and entry rows. Each scene with
 * an empty groupcontent gets one default group built from them, serialized as JSON into
 * groupcontent, and all such scenes are saved in one call. Scenes that already have group content
 * are neither changed nor saved, so a rerun leaves them alone.
 */
package kd.swc.hsas.business.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;

public class PayRollSceneUpdateTask extends AbstractTask {


    private static final Log LOGGER = LogFactory.getLog(PayRollSceneUpdateTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.debug("PayRollSceneUpdateTask started");
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_payrollscene");
        //加载薪资核算场景下所有数据
        DynamicObject[] payRollSceneObjs = swcDataServiceHelper.query("id,groupcontent,callistrule,entryentity,entryentity.salarycalcstyle,entryentity.attachcondition,entryentity.calbordermulbd", new QFilter("1", "=", 1).toArray());
        //不为空的情况下处理数据
        if (payRollSceneObjs!=null){
            List<DynamicObject> needSaveRollSceneObjectList =new ArrayList<>(payRollSceneObjs.length);
            //初始化页面的变更rule list信息
            List<SceneRuleVO> sceneRuleVOList;
            //初始化页面的group集合信息
            List<SceneGroupVO> sceneGroupVOList;
            //循环处理加载出的场景数据
         for (DynamicObject payRollSceneObj : payRollSceneObjs) {
             // The double negation means a scene is handled only when its groupcontent is empty.
             if (!SWCStringUtils.isNotEmpty(payRollSceneObj.getString("groupcontent"))) {
                 sceneGroupVOList = new ArrayList<>(10);
                 DynamicObject callistruleObj = payRollSceneObj.getDynamicObject("callistrule");
                 DynamicObjectCollection entryentitys = payRollSceneObj.getDynamicObjectCollection("entryentity");
                 SceneGroupVO sceneGroupVO = new SceneGroupVO();
                 // Every generated group has index 1 and the localized default name. It takes the
                 // scene's calc list rule id, or null when no rule is set.
                 sceneGroupVO.setIndex(1);
                 sceneGroupVO.setName(ResManager.getLocaleString("默认规则","PayRollSceneUpdateTask_1", "swc-hsas-business"));
                 sceneGroupVO.setCalListRuleId(callistruleObj!=null?Long.valueOf(callistruleObj.getLong("id")):null);
                 sceneRuleVOList = new ArrayList<>(10);
                 if (entryentitys != null) {
                     // Each entry row becomes one rule that holds its attach condition, its salary
                     // calc style id and its business item ids.
                     for (DynamicObject entryentity : entryentitys) {
                         //每次循环创建VO对象
                         SceneRuleVO sceneRuleVO = new SceneRuleVO();
                         sceneRuleVO.setAttachcondition(entryentity.getString("attachcondition"));
                         sceneRuleVO.setCalcstyle(entryentity.getLong("salarycalcstyle.id"));
                         // 计算业务项获取
                         DynamicObjectCollection calboardmulbdobjs = entryentity.getDynamicObjectCollection("calbordermulbd");
                         List<Long> bizItemsFromRollSceneDyCol = null;
                         // bizItems stays unset when calbordermulbd is null; otherwise it lists
                         // the fbasedataid_id of each selected item and may be empty.
                         if (calboardmulbdobjs != null) {
                             //多选基础资料字段数据id获取
                             bizItemsFromRollSceneDyCol = calboardmulbdobjs.stream().map(c -> c.getLong("fbasedataid_id")).collect(Collectors.toList());
                             sceneRuleVO.setBizItems(bizItemsFromRollSceneDyCol);
                         }
                         sceneRuleVOList.add(sceneRuleVO);
                     }
                 }
                 sceneGroupVO.setRules(sceneRuleVOList);
                 sceneGroupVOList.add(sceneGroupVO);
                 // groupcontent is set to a JSON array that holds this single group.
                 payRollSceneObj.set("groupcontent", JSON.toJSONString(sceneGroupVOList));
                 needSaveRollSceneObjectList.add(payRollSceneObj);
             }
         }
            // save runs even when no scene was changed and the list is empty.
            swcDataServiceHelper.save(needSaveRollSceneObjectList.toArray(new DynamicObject[0]));
        }
        // The schedule is disabled after the save. When the query returns null, the scenes are
        // skipped, but the schedule is still disabled.
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableSchedule(taskInfo.getScheduleId());
        LOGGER.debug("PayRollSceneUpdateTask ended");
    }
}
