/*
 * Runs once as a scheduled job that patches one message template record and its scene record in
 * place, then disables its own schedule. updateData loads the template by a fixed id and clears
 * the message-service cache entries built from the template's current type, channel, scenes,
 * entity and number. It then rewrites the number, name and template text only where each still
 * holds the expected old value. It renames the linked scene the same way and, when the template
 * has no scene values, links the template to that scene. Because every rewrite is conditional, a
 * second run leaves already updated or hand-edited values alone.
 */
package kd.swc.hsas.business.task;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class MessageTplPreDataUpdateTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(MessageTplPreDataUpdateTask.class);


    /**
     * The schedule is disabled only after updateData returns, so if the update throws, the
     * schedule stays enabled and the job can run again. taskId is the field inherited from
     * AbstractTask for the running task.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.debug("MessageTplPreDataUpdateTask started");
        updateData();
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableSchedule(taskInfo.getScheduleId());
        LOGGER.debug("MessageTplPreDataUpdateTask ended");
    }

    private void updateData(){
        SWCDataServiceHelper messageTplHelper = new SWCDataServiceHelper("msg_template");
        // Only the single template with this fixed id is touched; if it is absent, nothing
        // changes, the scene included.
        QFilter qFilter = new QFilter("id", "=", 1227440757489623040L);
        DynamicObject messageTpl = messageTplHelper.queryOne("number,name,msgtype,msgchannel,msgentity,msgscenename,msgscene,msgscenevalue,msgtemplate,commonlang", new QFilter[]{qFilter});
        if (messageTpl != null) {
            // The cache is cleared before any field changes, so the keys are built from the stored
            // values, such as the old number bankaccount001, rather than from the new ones.
            deleteCache(messageTpl);
            // Both texts are loaded through resource keys, so the localized old text must equal
            // the stored text exactly for the template fields to be replaced.
            String template_new = ResManager.loadKDString("{\"content\":\"{model.salaryfilehis.person.name}您好：\n您的银行卡（{model.perbankcard.username}{model.perbankcard.bankcardnum}）被发起变更。处理人：{model.acctmodifybill.handler.name}。请知悉。\"}",
                "MessageTplPreDataUpdateTask_3", "swc-hsas-business", new Object[0]);
            String template_old = ResManager.loadKDString("{\"content\":\"{model.personhis.name}您好：\n您的银行账户（{model.receivername}{model.bankaccount}）被发起变更。处理人：{model.acctmodifybill.auditor.name}。请知悉。\"}",
                "MessageTplPreDataUpdateTask_1", "swc-hsas-business", new Object[0]);

            compareAndSet(messageTpl,"number","bankaccount001","hsas_bankaccountmodify");
            compareAndSet(messageTpl,"name", ResManager.loadKDString("短信提醒", "MessageTplPreDataUpdateTask_0", "swc-hsas-business", new Object[0]), ResManager.loadKDString("非员工本人变更银行卡_员工提醒", "MessageTplPreDataUpdateTask_2", "swc-hsas-business", new Object[0]));
            // msgtemplate and commonlang are each replaced only when they equal the old text; a
            // customized text is kept as it is.
            compareAndSet(messageTpl,"msgtemplate",template_old,template_new);
            compareAndSet(messageTpl,"commonlang",template_old,template_new);
            // An empty commonlang is filled with the new text even though it did not match the old
            // one.
            if(SWCStringUtils.isEmpty(messageTpl.getString("commonlang"))){
                messageTpl.set("commonlang",template_new);
            }

            messageTplHelper = new SWCDataServiceHelper("msg_tplscene");
            qFilter = new QFilter("id", "=", 1236063189087582208L);
            // The scene lookup reuses the helper variable with another entity. Its rename follows
            // the same compare rule and is saved on its own, before the template.
            DynamicObject tplScene = messageTplHelper.queryOne("id,number,name"
                , new QFilter[]{qFilter});
            if(tplScene != null){
                compareAndSet(tplScene, "name", ResManager.loadKDString("银行账户变更", "MessageTplPreDataUpdateTask_4", "swc-hsas-business", new Object[0]), ResManager.loadKDString("银行卡变更", "MessageTplPreDataUpdateTask_5", "swc-hsas-business", new Object[0]));
                messageTplHelper.saveOne(tplScene);
            }


            // Scene values are filled only when none exist and the scene record was found.
            // tplScene is read after its rename, so msgscenename gets the new name when the rename
            // applied.
            if(CollectionUtils.isEmpty(messageTpl.getDynamicObjectCollection("msgscenevalue"))&&tplScene != null){
                messageTpl.set("msgscenevalue",getMulBaseDataDyColl(messageTpl, Collections.singletonList(1236063189087582208L),"msgscenevalue","msg_tplscene"));
                messageTpl.set("msgscenename",tplScene.getString("name"));
                messageTpl.set("msgscene",tplScene.getString("number"));
            }
            // The template is saved even when no field changed.
            messageTplHelper.saveOne(messageTpl);

        }
    }

    /**
     * @Description 删除消息模板缓存
     * @param messageTpl  消息模板数据
     * @return void
     */
    private void deleteCache(DynamicObject messageTpl){
        //获取消息模板缓存所需数据
        String msgType = messageTpl.getString("msgtype");
        String msgChannel = messageTpl.getString("msgchannel");
        // msgscene holds comma-separated scene values and one cache key is made per value, so a
        // template in two scenes yields two keys plus the number key below.
        String [] msgScene = messageTpl.getString("msgscene").split(",");

        String entityNumber = messageTpl.getString("msgentity.number");
        String number = messageTpl.getString("number");
        JSONArray cacheKeys = new JSONArray();

        for (String aMsgScene : msgScene) {
            String k = MsgServiceCacheHelper.getTemplateCacheKey(msgType, msgChannel, aMsgScene, entityNumber);
            cacheKeys.add(k);
        }

        // The number key is added only when the number is not blank.
        if (StringUtils.isNotBlank(number)){
            String k = MsgServiceCacheHelper.getTemplateCacheKey(number);
            cacheKeys.add(k);
        }
        String[] deleteCacheKeys = (String[]) cacheKeys.toArray(new String[0]);
        MsgServiceCacheHelper.deleteCache(deleteCacheKeys);
    }

    /**
     * The check uses oldValue.equals, so a null field value never matches and stays untouched;
     * oldValue itself must not be null.
     */
    private void compareAndSet(DynamicObject messageTpl, String field ,String oldValue ,String newValue){
        if(oldValue.equals(messageTpl.getString(field))){
            messageTpl.set(field,newValue);
        }
    }

    /**
     * 给动态对象多选基础资料字段设值
     *
     * @param dyobj         动态对象
     * @param fieldValueIds 字段值id集合
     * @param fieldName     字段名称
     * @param entityNumber  实体名称
     * @return DynamicObjectCollection  多选基础资料字段
     */
    private DynamicObjectCollection getMulBaseDataDyColl(DynamicObject dyobj, List<Long> fieldValueIds,
                                                         String fieldName, String entityNumber) {
        // New rows are appended to the object's own collection, which is also returned, and the
        // caller sets it back on the same field.
        DynamicObjectCollection dyColl = dyobj.getDynamicObjectCollection(fieldName);
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        for (Long fieldValueId : fieldValueIds) {
            // Each row has the collection's own row type, and its fbasedataid points to a
            // reference object that holds only the entity type and the id, with no loaded data.
            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
            DynamicObject personDy = getDynamicObjectById(entityNumber, fieldValueId);
            mulBasedataDy.set("fbasedataid", personDy);
            dyColl.add(mulBasedataDy);
        }
        return dyColl;
    }

    /**
     * 根据id构造动态对象
     *
     * @param entityName 实体名称
     * @param id         id
     * @return DynamicObject 动态对象
     */
    private DynamicObject getDynamicObjectById(String entityName, Long id) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // A null or zero id yields null, which leaves the row's fbasedataid empty.
        return id != null && id != 0 ? new DynamicObject(type, id) : null;
    }


}
