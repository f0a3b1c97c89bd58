/*
 * Static data access for cal batches, cal records, the tax rollback check, formula and data grade
 * versions and cal versions. createCalVersion stamps a version number from the current time and
 * saves one hsas_calversion row per formula version and per data grade version with a running
 * index. getCalVersionData reads those rows back by version number and rule version in index
 * order. getGradeVidMap and getFormulaGradeData select versions whose bsed/bsled range overlaps a
 * period. getFormulaBaseIdByVid maps formula version ids to their distinct boid values.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算批次、计算版本、公式与数据分级版本的数据访问
 */
public class CalTableCalHelper {

    /**
     * 个税数据已申报的状态，已申报的数据不能回滚
     */
    private static final String TAXSTATUS_DECLARED = "2";

    private CalTableCalHelper() {
    }

    /**
     * Builds an unsaved hsas_calbatch object with the given id, count and status; create and
     * modify time share one instant, and the caller must save it.
     */
    public static DynamicObject buildCalBatchObj(long calRecordId, int calCount, long calBatchId, String batchStatus,
            String calMode) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbatch");
        DynamicObject calBatch = helper.generateEmptyDynamicObject();
        Date now = new Date();
        calBatch.set("id", calBatchId);
        calBatch.set("record", calRecordId);
        calBatch.set("calcount", calCount);
        calBatch.set("batchstatus", batchStatus);
        calBatch.set("calmode", calMode);
        calBatch.set("createtime", now);
        calBatch.set("modifytime", now);
        return calBatch;
    }

    /**
     * 核算任务是否存在指定状态（"1" 计算中）的核算记录
     */
    public static boolean checkIsHasCalingRecord(Long calTaskId, String calStatus) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calstatus", "=", calStatus);
        return new SWCDataServiceHelper("hsas_calrecord").isExists(new QFilter[] {filter});
    }

    /**
     * 回滚前的个税数据检查：个税数据已申报的人员不能回滚，返回 msg 与 level；可回滚时返回空Map
     */
    public static Map<String, String> rollBackCalCheck(List<Long> calPersonIdList, DynamicObject calTaskInfo,
            Long calRecordId) {
        Map<String, String> resultMap = new HashMap<>(2);
        // Only persons whose tax status is declared are fetched; an empty result means every
        // listed person may be rolled back and an empty map is returned.
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        filter.and("taxstatus", "=", TAXSTATUS_DECLARED);
        DynamicObjectCollection declared = new SWCDataServiceHelper("hsas_calperson")
                .queryOriginalCollection("id,name", new QFilter[] {filter});
        if (declared.isEmpty()) {
            return resultMap;
        }
        List<String> names = new ArrayList<>(declared.size());
        for (DynamicObject calPerson : declared) {
            names.add(calPerson.getString("name"));
        }
        // The message names the task, the declared persons joined by commas and the record id;
        // e.g. persons A and B appear as "A,B". level holds the numeric value of ErrorLevel.Error
        // as text.
        resultMap.put("msg", MessageFormat.format(ResManager.loadKDString(
                "核算任务{0}中{1}的个税数据已申报，不能回滚计算（核算记录{2}）。", "CalTableCalHelper_0", "swc-hsas-business",
                new Object[0]), calTaskInfo.getString("name"), String.join(",", names), String.valueOf(calRecordId)));
        resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
        return resultMap;
    }

    /**
     * 按唯一编码取期间内生效的数据分级版本：unicode -> {id, name, boid}
     */
    public static Map<String, Map<String, Object>> getGradeVidMap(List<String> gradeUnicodeList, Date startDate,
            Date endDate) {
        // A version matches when bsed is on or before endDate and bsled on or after startDate, so
        // any version whose range overlaps the period is taken, even one starting mid-period.
        QFilter filter = new QFilter("uniquecode", "in", gradeUnicodeList);
        filter.and("bsed", "<=", endDate);
        filter.and("bsled", ">=", startDate);
        DynamicObjectCollection grades = new SWCDataServiceHelper("hsas_datagrade")
                .queryOriginalCollection("id,name,boid,uniquecode,bsed", new QFilter[] {filter}, "bsed asc");
        // Keys are unicodes, so a unicode with several overlapping versions keeps only one entry.
        Map<String, Map<String, Object>> gradeVidMap = new HashMap<>(grades.size());
        for (DynamicObject grade : grades) {
            Map<String, Object> gradeMap = new HashMap<>(3);
            gradeMap.put("id", grade.getLong("id"));
            gradeMap.put("name", grade.getString("name"));
            gradeMap.put("boid", grade.getLong("boid"));
            // 按生效日期升序，期间内有多个版本时取最新的版本
            gradeVidMap.put(grade.getString("uniquecode"), gradeMap);
        }
        return gradeVidMap;
    }

    /**
     * 期间内生效的公式版本
     */
    public static List<DynamicObject> getFormulaGradeData(Date startDate, Date endDate, List<Long> formulaBoIdList) {
        // Same overlap rule as getGradeVidMap, but here every overlapping version is kept in bsed
        // order, so one boid can appear several times.
        QFilter filter = new QFilter("boid", "in", formulaBoIdList);
        filter.and("bsed", "<=", endDate);
        filter.and("bsled", ">=", startDate);
        DynamicObjectCollection formulas = new SWCDataServiceHelper("hsas_formula").queryOriginalCollection(
                "id,originalexp,boid,name,number,salaryitem.name,dependondatagrade,bsed", new QFilter[] {filter}, "bsed asc");
        return new ArrayList<>(formulas);
    }

    /**
     * 计算规则版本的项目分录及其公式
     */
    public static DynamicObjectCollection getCalRuleFormula(Long calRuleHisVid) {
        return new SWCDataServiceHelper("hsas_calrule").queryOriginalCollection(
                "id,calruleitementry.seq,calruleitementry.salaryitem.id,calruleitementry.formula.id",
                new QFilter[] {new QFilter("id", "=", calRuleHisVid)});
    }

    /**
     * Reads the rows createCalVersion saved for one version number and rule version, in saved
     * index order: formula rows first, then data grade rows.
     */
    public static DynamicObjectCollection getCalVersionData(String calVersionNo, Long calRuleVid) {
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        filter.and("calrulev.id", "=", calRuleVid);
        return new SWCDataServiceHelper("hsas_calversion").queryOriginalCollection(
                "id,datatype,formulav.id,datagradev.id,index", new QFilter[] {filter}, "index asc");
    }

    /**
     * Returns the boid of each given formula version once, in query order; several versions of one
     * formula yield a single boid.
     */
    public static List<Long> getFormulaBaseIdByVid(List<Long> formulaVidList) {
        DynamicObjectCollection formulas = new SWCDataServiceHelper("hsas_formula")
                .queryOriginalCollection("id,boid", new QFilter[] {new QFilter("id", "in", formulaVidList)});
        List<Long> boIdList = new ArrayList<>(formulas.size());
        for (DynamicObject formula : formulas) {
            Long boId = formula.getLong("boid");
            if (!boIdList.contains(boId)) {
                boIdList.add(boId);
            }
        }
        return boIdList;
    }

    /**
     * 生成计算版本：保存本次使用的公式版本（datatype 1）与数据分级版本（datatype 2），返回版本号
     */
    @SuppressWarnings("unchecked")
    public static String createCalVersion(Map<String, Object> formulaAndGradeMap) {
        // The number is "V" followed by 17 digits from year down to milliseconds, formatted with
        // the root locale so the digits do not depend on the user's locale.
        String calVersionNo = "V" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).format(new Date());
        Object calRuleVid = formulaAndGradeMap.get("calRuleHisVid");
        Map<String, Object> formulaMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        // formulaVidList sits inside the nested formulaMap; a missing map or list skips the
        // formula rows instead of failing.
        List<Long> formulaVidList = formulaMap == null ? null : (List<Long>) formulaMap.get("formulaVidList");
        Map<String, Map<String, Object>> dataGradeVMap =
                (Map<String, Map<String, Object>>) formulaAndGradeMap.get("dataGradeVMap");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        List<DynamicObject> versions = new ArrayList<>(16);
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // index runs across both loops, so formula rows take 0 to n-1 and grade rows continue from
        // n; e.g. two formulas and one grade give 0, 1, 2.
        int index = 0;
        if (formulaVidList != null) {
            for (Long formulaVid : formulaVidList) {
                versions.add(buildVersion(helper, calVersionNo, calRuleVid, "1", "formulav", formulaVid, index++, now, userId));
            }
        }
        if (dataGradeVMap != null) {
            for (Map<String, Object> grade : dataGradeVMap.values()) {
                versions.add(buildVersion(helper, calVersionNo, calRuleVid, "2", "datagradev",
                        Long.valueOf(String.valueOf(grade.get("id"))), index++, now, userId));
            }
        }
        // Nothing is saved when both inputs are empty, but the version number is still returned.
        if (!versions.isEmpty()) {
            helper.save(versions.toArray(new DynamicObject[0]));
        }
        return calVersionNo;
    }

    /**
     * versionField is "formulav" or "datagradev", so the id lands in the reference field that
     * matches dataType.
     */
    private static DynamicObject buildVersion(SWCDataServiceHelper helper, String calVersionNo, Object calRuleVid,
            String dataType, String versionField, Long versionId, int index, Date now, long userId) {
        DynamicObject version = helper.generateEmptyDynamicObject();
        version.set("calversionno", calVersionNo);
        version.set("calrulev", calRuleVid);
        version.set("datatype", dataType);
        version.set(versionField, versionId);
        version.set("index", index);
        version.set("createtime", now);
        version.set("creator", userId);
        return version;
    }
}
