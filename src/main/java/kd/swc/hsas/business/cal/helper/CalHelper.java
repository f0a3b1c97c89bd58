/*
 * Supports a payroll calculation run, from choosing persons to versioning. A task's persons are
 * loaded with a state filter. For each tax-enabled task they are checked for audited tax files,
 * and the result lists are left in an app cache keyed by task id for the later split. The formula
 * and grade data are then compared with the task's last version, and the outcome goes back through
 * the caller's map. Small helpers give the batch size, record ids and report numbers.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资计算公共方法
 */
public class CalHelper {

    private static final Log LOGGER = LogFactory.getLog(CalHelper.class);

    /**
     * 每个计算批次的默认人数
     */
    private static final int DEFAULT_SPLIT_COUNT = 500;

    private CalHelper() {
    }

    /**
     * 计算批次人数，可用配置项 hsas.cal.splitcount 调整
     */
    public static int getSplitCount() {
        Integer count = ConfigurationUtil.getInteger("hsas.cal.splitcount");
        // A missing, zero or negative setting falls back to 500; a setting of 200 gives batches of
        // 200.
        return count == null || count <= 0 ? DEFAULT_SPLIT_COUNT : count;
    }

    public static long getCalRecordPkId() {
        // Draws a new long id for the t_hsas_calrecord table from the platform's id generator.
        return DB.genLongId("t_hsas_calrecord");
    }

    /**
     * 计算报告编号：时间戳加4位随机数
     */
    public static String getReportNum() {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).format(new Date());
        // Appends a zero-padded random number from 0 to 9999, so 42 gives "0042", for a
        // 21-character number in all.
        return time + String.format(Locale.ROOT, "%04d", ThreadLocalRandom.current().nextInt(10000));
    }

    /**
     * 查询可计算的核算名单：核算状态为未计算、部分计算完成、计算完成、计算失败，且停缓发状态不为终止发放
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIdList, Long calTaskId, QFilter extFilter) {
        List<String> calStates = new ArrayList<>(8);
        calStates.add(CalStateEnum.UNCAL.getCode());
        calStates.add(CalStateEnum.PARTIAL_CALED.getCode());
        calStates.add(CalStateEnum.ALL_CALED.getCode());
        calStates.add(CalStateEnum.PRECAL_ERROR.getCode());
        calStates.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        calStates.add(CalStateEnum.TAXCAL_ERROR.getCode());
        calStates.add(CalStateEnum.PULLTAX_ERROR.getCode());
        calStates.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        // Only ids that belong to this task and are in one of the listed states come back; ids of
        // other tasks are dropped without notice.
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        filter.and("caltask.id", "=", calTaskId);
        filter.and("calstatus", "in", calStates);
        QFilter onHoldFilter = new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        // A null on-hold status counts as payable, because a plain != condition does not match
        // null rows in SQL.
        onHoldFilter.or(QFilter.isNull("onholdstatus"));
        filter.and(onHoldFilter);
        if (extFilter != null) {
            // The optional extra filter narrows the result further and is joined with AND.
            filter.and(extFilter);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        return helper.queryOriginalCollection("id,calstatus,salaryfile.id", new QFilter[] {filter});
    }

    /**
     * 个税档案检查：启用个税计算的任务，核算名单的薪资档案须关联已审核的个税档案。
     * 未关联与未审核的人员分别缓存为 noTaxFileList、noAuditTaxFileList，由计算拆分时生成失败明细；
     * 全部人员都不通过时返回失败。
     */
    public static Map<String, Object> checkCert(List<Long> calPersonIdList, List<CalPayRollTask> calPayRollTaskList) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        for (CalPayRollTask calPayRollTask : calPayRollTaskList) {
            // Tasks whose open-tax flag is not "1" are skipped and write no cache entry.
            if (!SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())) {
                continue;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("id", "in", calPersonIdList);
            filter.and("caltask.id", "=", calPayRollTask.getCalPayRollTaskId());
            DynamicObjectCollection calPersons = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[] {filter});
            // Several persons can share one salary file, so the set queries each file only once.
            Set<Long> fileIds = new HashSet<>(calPersons.size());
            for (DynamicObject calPerson : calPersons) {
                fileIds.add(calPerson.getLong("salaryfile.id"));
            }
            helper.setEntityName("hsas_salarytaxfilerel");
            DynamicObjectCollection rels = helper.queryOriginalCollection("id,salaryfile.id,taxfile.id,taxfile.status",
                    new QFilter[] {new QFilter("salaryfile.id", "in", fileIds)});
            Map<Long, Boolean> fileAuditedMap = new HashMap<>(rels.size());
            for (DynamicObject rel : rels) {
                boolean audited = "C".equals(rel.getString("taxfile.status"));
                // Merging with logicalOr makes a file count as audited when any of its relations
                // has status "C", so relations with statuses C and A give true.
                fileAuditedMap.merge(rel.getLong("salaryfile.id"), audited, Boolean::logicalOr);
            }
            List<Long> noTaxFileList = new ArrayList<>(10);
            List<Long> noAuditTaxFileList = new ArrayList<>(10);
            for (DynamicObject calPerson : calPersons) {
                Boolean audited = fileAuditedMap.get(calPerson.getLong("salaryfile.id"));
                // No relation row means no tax file, and rows with only unaudited files mean not
                // audited; audited persons go into neither list.
                if (audited == null) {
                    noTaxFileList.add(calPerson.getLong("id"));
                } else if (!audited) {
                    noAuditTaxFileList.add(calPerson.getLong("id"));
                }
            }
            // The key is per task, for example caltask_notaxfile_1001, and both lists are written
            // even when they are empty.
            ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "caltask_notaxfile_%s",
                    calPayRollTask.getCalPayRollTaskId()));
            cache.put("noTaxFileList", noTaxFileList);
            cache.put("noAuditTaxFileList", noAuditTaxFileList);
            LOGGER.info("checkCert taskId={}, noTaxFile={}, noAuditTaxFile={}", calPayRollTask.getCalPayRollTaskId(),
                    noTaxFileList.size(), noAuditTaxFileList.size());
            // Fails only when every person of the task failed, for example 3 persons with 2
            // unlinked and 1 unaudited; an empty task passes. The method returns at the first
            // failing task, so later tasks are neither checked nor cached.
            if (!calPersons.isEmpty() && noTaxFileList.size() + noAuditTaxFileList.size() == calPersons.size()) {
                result.put("success", Boolean.FALSE);
                result.put("msg", MessageFormat.format(ResManager.loadKDString(
                        "核算任务{0}的人员均未关联已审核的个税档案，无法计算。", "CalHelper_0", "swc-hsas-business", new Object[0]),
                        calPayRollTask.getNumber()));
                return result;
            }
        }
        return result;
    }

    /**
     * 准备计算版本：与任务上次的计算版本比较公式与数据分级版本。
     * 无差异时沿用旧版本（放入 formula_grade_verion），返回空；
     * 首次计算或有差异时放入 formula_grade_cachekey 并返回提示信息，由调用方生成新版本。
     */
    public static String initCalFormulaGradeInfo(CalPayRollTask calPayRollTask, Map<String, Object> versionDataMap) {
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // calRuleHisId must be present and numeric, or Long.valueOf throws NumberFormatException.
        Long calRuleVid = Long.valueOf(operationParam.get("calRuleHisId"));
        CalTableCalService calService = new CalTableCalService();
        Map<String, Object> formulaAndGradeMap = calService.getCalFormulaGradeVInfo(calRuleVid, operationParam.get("calType"),
                operationParam.get("startdate"), operationParam.get("enddate"), operationParam.get("TAXITEMSCHEMEVID"));
        String oldVersionNo = calService.getTaskCalVersionNo(calPayRollTask.getCalPayRollTaskId());
        // An empty old version number means the task has no version yet, so the first-calculation
        // branch below applies.
        if (SWCStringUtils.isNotEmpty(oldVersionNo)) {
            DynamicObjectCollection calVersionData = calService.getCalVersionFormulaGradeVInfo(oldVersionNo, calRuleVid);
            // A version number with no stored formula rows is also treated as a first calculation.
            if (!calVersionData.isEmpty()) {
                Map<String, String> diffData = calService.checkCalVersionDiff(calVersionData, formulaAndGradeMap);
                if (diffData.isEmpty()) {
                    // Reuses the stored formulas and grades together with the old number, so no
                    // new version is needed, and the null return tells the caller so.
                    Map<String, Object> data = calService.assembleFormulaGradeByDyObj(calVersionData);
                    data.put("calVersionNo", oldVersionNo);
                    versionDataMap.put("formula_grade_verion", data);
                    return null;
                }
                // On a difference the freshly read data is kept for the new version, and the
                // message names the changed formula and grade.
                versionDataMap.put("formula_grade_cachekey", formulaAndGradeMap);
                return MessageFormat.format(ResManager.loadKDString("计算公式（{0}）或数据分级（{1}）已变更，将生成新的计算版本。",
                        "CalHelper_1", "swc-hsas-business", new Object[0]), diffData.get("diffFormula"), diffData.get("diffGrade"));
            }
        }
        // Reached when there is no old version or it has no stored rows; the caller gets the
        // first-calculation message.
        versionDataMap.put("formula_grade_cachekey", formulaAndGradeMap);
        return ResManager.loadKDString("首次计算，将生成计算版本。", "CalHelper_2", "swc-hsas-business", new Object[0]);
    }
}
