/*
 * Sorts the persons of a pay-calculation task into five id groups, using each person's current
 * calc state and the scheme's mode for that state, and updates each grouped person's calstatus
 * along the way. Persons listed in task-scoped cache entries for a missing or unaudited tax file
 * are kept out of every group. For each of them a failed check record is appended to the caller's
 * calDetailList instead. The two cache entries are read and then removed, so they are consumed by
 * the first split for a task. The class holds no state besides its single shared instance.
 */
package kd.swc.hsas.business.cal.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 默认算薪人员拆分
 *
 */
public class DefaultCalPersonSplit implements CalPersonSplit {

    /**
     * The class has no mutable fields, so one shared instance can serve every caller.
     */
    private static final DefaultCalPersonSplit INSTANCE = new DefaultCalPersonSplit();

    public static DefaultCalPersonSplit getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a map that always has the keys calOrReCalIdList, onlyPreCalIdList, afterCalIdList,
     * pushTaxIdList and pullTaxIdList. It also mutates the calstatus of each grouped person and
     * appends to calDetailList. A person whose state matches none of the branches below is left
     * unchanged and joins no group.
     */
    @Override
    public Map<String, List<Long>> splitCalPersonByCalMode(DynamicObject[] calPersonArray, Map<String, String> calModeMap,
        DynamicObjectCollection calDetailList, boolean openTaxCal, Long calTaskId, Long calRecordId) {
        // 根据计算方案计算模式进行计算方式分类
        Map<String, List<Long>> calModeGroupIdListMap = new HashMap<>(5);
        List<Long> calOrReCalIdList = new ArrayList<>(10);// 计算、重算模式
        List<Long> onlyPreCalIdList = new ArrayList<>(10);// 仅预计算模式
        List<Long> afterCalIdList = new ArrayList<>(10);// 仅个税计算模式-个税重算
        List<Long> pushTaxIdList = new ArrayList<>(10);// 仅个税计算模式-推送个税
        // The cache key is built from the task id, e.g. task 1001 reads caltask_notaxfile_1001.
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT,"caltask_notaxfile_%s",calTaskId));
        List<Long> noTaxFileIdList = (List<Long>)cache.get("noTaxFileList", List.class);
        List<Long> noAuditTaxFileIdList = (List<Long>)cache.get("noAuditTaxFileList", List.class);
        // Removing right after reading consumes the lists, so a later split for the same task
        // treats every person as having a valid tax file.
        cache.remove("noTaxFileList");
        cache.remove("noAuditTaxFileList");
        // Absent cache entries become empty lists, so the contains checks in the loop need no null
        // guard.
        if (noTaxFileIdList == null) {
            noTaxFileIdList = new ArrayList<>(0);
        }
        if (noAuditTaxFileIdList == null) {
            noAuditTaxFileIdList = new ArrayList<>(0);
        }
        String noTaxFileMsg = ResManager.loadKDString("薪资档案未关联个税档案。", "PreCalCheckService_0", "swc-hsas-business");
        String noAuditTaxFileMsg = ResManager.loadKDString("个税档案不是已审核，请先提交审核。", "PreCalCheckService_1", "swc-hsas-business");
        // The detail entity type is fetched once and reused for every failure record built in the
        // loop.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        //拉取个税人员id
        List<Long> pullTaxIdList = new ArrayList<>(10);
        String calState = null;
        String calMode = null;
        for (DynamicObject calPerson : calPersonArray) {
            // The missing-file list is checked first, so a person in both lists gets only the
            // missing-file message. Either way the person's calstatus is not touched.
            if (noTaxFileIdList.contains(calPerson.getLong("id"))) {
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, noTaxFileMsg));
            } else if (noAuditTaxFileIdList.contains(calPerson.getLong("id"))) {
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, noAuditTaxFileMsg));
            } else {
                calState = calPerson.getString("calstatus");
                // 根据人员计算状态确定计算方式
                if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                    // 未计算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    // Status is set to CALING before the mode is read. Only mode "4" sends an
                    // uncalculated person to full calculation; any other value, including null
                    // when the key is absent, goes to pre-calc only.
                    calMode = calModeMap.get("uncalstate");
                    if (SWCStringUtils.equals(calMode, "4")) {
                        calOrReCalIdList.add(calPerson.getLong("id"));
                    } else {
                        onlyPreCalIdList.add(calPerson.getLong("id"));
                    }
                } else if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                    // 部分计算
                    calMode = calModeMap.get("partialcaledstate");
                    // For partially calculated persons, tax-only mode "2" splits on openTaxCal.
                    // With tax calc open, the status becomes PRECAL_CALED and the id goes to
                    // push-tax. Otherwise the status becomes TAX_CALED and the id goes to
                    // after-calc.
                    if (SWCStringUtils.equals(calMode, "1")) {
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        // 仅预计算
                        onlyPreCalIdList.add(calPerson.getLong("id"));
                    } else if (SWCStringUtils.equals(calMode, "2")) {
                        // 仅个税模式
                        if (openTaxCal) {
                            calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                            pushTaxIdList.add(calPerson.getLong("id"));
                        } else {
                            calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                            afterCalIdList.add(calPerson.getLong("id"));
                        }
                    } else {
                        // 计算;重算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        calOrReCalIdList.add(calPerson.getLong("id"));
                    }
                } else if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                    // 全部计算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    // Fully calculated persons are always recalculated, whatever the mode map
                    // holds.
                    calOrReCalIdList.add(calPerson.getLong("id"));
                } else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())) {
                    // A pre-calc error has no tax-only route: mode "1" goes to pre-calc only, and
                    // every other value goes to full recalculation.
                    calMode = calModeMap.get("errorstate");
                    // 计算出错，默认重算
                    if (SWCStringUtils.equals(calMode, "1")) {
                        // 仅预计算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        onlyPreCalIdList.add(calPerson.getLong("id"));
                    } else {
                        // 计算;重算;仅个税计算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        calOrReCalIdList.add(calPerson.getLong("id"));
                    }
                } else if (SWCStringUtils.equals(calState, CalStateEnum.PUSHTAX_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())) {
                    // Push-tax and tax-calc errors share one branch, and with mode "2" both go
                    // back to the push-tax group.
                    calMode = calModeMap.get("errorstate");
                    // 推送个税出错，默认重算
                    if (SWCStringUtils.equals(calMode, "1")) {
                        // 仅预计算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        onlyPreCalIdList.add(calPerson.getLong("id"));
                    } else if (SWCStringUtils.equals(calMode, "2")) {
                        // 仅个税计算
                        calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                        pushTaxIdList.add(calPerson.getLong("id"));
                    } else {
                        // 计算;重算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        calOrReCalIdList.add(calPerson.getLong("id"));
                    }
                } else if (SWCStringUtils.equals(calState, CalStateEnum.PULLTAX_ERROR.getCode())) {
                    // With mode "2", a pull-tax error goes to its own pull-tax group rather than
                    // to push-tax.
                    calMode = calModeMap.get("errorstate");
                    // 拉取个税出错，默认重算
                    if (SWCStringUtils.equals(calMode, "1")) {
                        // 仅预计算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        onlyPreCalIdList.add(calPerson.getLong("id"));
                    } else if (SWCStringUtils.equals(calMode, "2")) {
                        // 仅个税计算
                        calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                        pullTaxIdList.add(calPerson.getLong("id"));
                    } else {
                        // 计算;重算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        calOrReCalIdList.add(calPerson.getLong("id"));
                    }
                } else if (SWCStringUtils.equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                    // With mode "2", an after-calc error is marked TAX_CALED and rerun in the
                    // after-calc group.
                    calMode = calModeMap.get("errorstate");
                    // 后置计算出错，默认重算
                    if (SWCStringUtils.equals(calMode, "1")) {
                        // 仅预计算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        onlyPreCalIdList.add(calPerson.getLong("id"));
                    } else if (SWCStringUtils.equals(calMode, "2")) {
                        // 仅个税计算
                        calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                        afterCalIdList.add(calPerson.getLong("id"));
                    } else {
                        // 计算;重算
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        calOrReCalIdList.add(calPerson.getLong("id"));
                    }
                }
            }
        }
        // Without tax calc, push and pull work is folded into after-calc and the two lists are
        // emptied. For example, after [3], push [5] and pull [7] end as after [3, 5, 7], with push
        // and pull both empty.
        if (!openTaxCal) {
            afterCalIdList.addAll(pushTaxIdList);
            afterCalIdList.addAll(pullTaxIdList);
            pushTaxIdList.clear();
            pullTaxIdList.clear();
        }
        // 根据计算方案计算模式为人员分组
        calModeGroupIdListMap.put("calOrReCalIdList",calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList",onlyPreCalIdList);
        calModeGroupIdListMap.put("afterCalIdList",afterCalIdList);
        calModeGroupIdListMap.put("pushTaxIdList",pushTaxIdList);
        calModeGroupIdListMap.put("pullTaxIdList",pullTaxIdList);
        return calModeGroupIdListMap;
    }

    /**
     * 获取计算明细信息
     *
     * @param calPerson 算薪名单信息
     * @param type 明细实体类型
     * @param calTaskId 计算任务Id
     * @param calRecordId 计算记录Id
     * @param failMsg 失败信息
     * @return 算薪明细
     */
    private DynamicObject getCalDetail(DynamicObject calPerson, DynamicObjectType type, Long calTaskId, Long calRecordId,
        String failMsg) {
        DynamicObject calDetail = (DynamicObject)type.createInstance();
        calDetail.set("calpersonid", calPerson.getLong("id"));
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("record", calRecordId);
        calDetail.set("batch", 0L);
        calDetail.set("caltask", calTaskId);
        // FAIL with CHECK_FAIL records the person as failing the pre-check, with failMsg giving
        // the reason.
        calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
        calDetail.set("failtype", FailureTypeEnum.CHECK_FAIL.getCode());
        calDetail.set("errorelement", "-");
        calDetail.set("failmsg", failMsg);
        // Creator and modifier are both the current request user, and each timestamp is a separate
        // new Date.
        calDetail.set("creator", RequestContext.get().getCurrUserId());
        calDetail.set("createtime", new Date());
        calDetail.set("modifier", RequestContext.get().getCurrUserId());
        calDetail.set("modifytime", new Date());

        return calDetail;
    }
}
