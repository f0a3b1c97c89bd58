/*
 * Supports collaboration tasks that bring people into salary files (hsas_salaryfile). It checks
 * incoming files against the task's organisation and payroll group, finds matching existing files
 * and copies data into them, fills shared values, and writes records through local save, submit,
 * audit or saveafteraudit operations. It also adds or updates position rows in the
 * hsas_empposorgrel relation and links a salary file to a tax file. getDatabaseDatas builds a key
 * map that getDatabaseSalaryFile and validateAndSetPayrollGroup read. The only shared state is the
 * logger and constant strings, and instances come from getInstance.
 */
package kd.swc.hsas.business.cloudcolla;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.cloudcolla.CloudCollaContextHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 此类针对协作任务涉及转入业务进行相关功能编写
 */
public class CloudSalaryFileDataHelper {
    /**
     * Used only for info-level traces when a local operation fails or when the payroll group's
     * organisation does not match the task organisation.
     */
    private static Log LOGGER = LogFactory.getLog(CloudSalaryFileDataHelper.class);
    // 查询转入业务的数据需要返回的属性字段
    private static final String SALARY_FILE_PROPERTY = "id,number,boid,employee,empposinfo,payrollgroup,payrollgroup.org,sourcevid";
    /**
     * Property paths used both as query filter fields and as read keys; getDatabaseDatas and
     * getDatabaseSalaryFile build their lookup keys from the values read through them.
     */
    public static final String EMPLOYEE_ID = "employee.id";
    public static final String EMPPOSINFO_ID = "empposinfo.id";
    public static final String PAYROLLGROUP_ID = "payrollgroup.id";
    public static final String ADMINORG_ID = "adminorg.id";
    /**
     * Read from the salarycalcstyle reference in setCommonValue, and only when that reference's
     * type declares this property.
     */
    public static final String SALARY_CAL_STYLE = "salarycalstyle";
    public static final String PAY_ROLL_GROUP = "payrollgroup";

    /**
     * 判断目标组织与人员薪资档案的所属组织是否一致
     * 
     * @param salaryFile
     *            : 目标的人员薪资档案对象
     * @param orgId
     *            ： 算发薪管理组织Id
     * @return
     */
    public boolean validateOrgId(DynamicObject salaryFile, Long orgId) {
        // Missing inputs give false instead of an exception, so callers treat missing data as a
        // mismatch.
        if (salaryFile == null || orgId == null) {
            return false;
        }
        // A zero id is treated as no payroll group organisation, so it never matches.
        long existOrgId = salaryFile.getLong("payrollgroup.org.id");
        if (existOrgId == 0L) {
            return false;
        }
        // existSalaryFile is boxed to Long, so equals compares values; for example orgId 100
        // against a stored 100 gives true.
        return orgId.equals(existOrgId);
    }

    /**
     * 判断该人员组织关联是否存在于 薪资档案中 存在 返回 人员组织关联的dybObject 不存在 返回null
     * 
     * @param salaryFileId
     * @param depEmpId
     * @return
     */
    public DynamicObject isDepEmpExistInSalaryFile(long salaryFileId, long depEmpId) {
        // Zero ids return null at once, with no query.
        if (salaryFileId == 0L || depEmpId == 0L) {
            return null;
        }
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        QFilter salaryFileQfilter = new QFilter("salaryfile.id", QCP.equals, salaryFileId);
        QFilter depEmpQfilter = new QFilter("workrole.id", QCP.equals, depEmpId);
        // Both conditions are combined into one QFilter with and; queryOne returns a single
        // relation record for this salary file id and position.
        DynamicObject dynamicObject = empPosOrgRelOrm.queryOne("id,boid,workrole,paystartdate,payenddate",
            new QFilter[] {salaryFileQfilter.and(depEmpQfilter)});
        if (dynamicObject == null) {
            return null;
        }
        // The relation's positions are held in entryentity. Each entry is checked again, so the
        // result is non-null only when some entry carries depEmpId.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return null;
        }
        for (DynamicObject entry : dynamicObjectCollection) {
            long workRoleId = entry.getLong("workrole.id");
            if (workRoleId == depEmpId) {
                // Returns the whole relation record, not the matching entry; callers read dates
                // from its entries themselves.
                return dynamicObject;
            }
        }
        return null;
    }	

	/**
     * 判断来源单据是否是主任职信息
     * @param ruleEngineData
     * @return
     */
    public Boolean getRuleEngineIsMainWorkRole(Map<String, Object> ruleEngineData) {
        // 当前任职是否主任职（是/否）
        return !"false".equals(ruleEngineData.get("hsas_salaryfile_ismainrole"));
    }
    
    // start 协作任务生成的生效时间变更需要生成或者变更 薪资组织团队信息
    private static class Load {

        /**
         * Holder idiom: JVM class initialisation creates INSTANCE once, on the first access to
         * Load, with no explicit locking.
         */
        private static final CloudSalaryFileDataHelper INSTANCE = new CloudSalaryFileDataHelper();

    }

    /**
     * The only way to get an instance, because the constructor is private.
     */
    public static final CloudSalaryFileDataHelper getInstance() {
        return CloudSalaryFileDataHelper.Load.INSTANCE;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private CloudSalaryFileDataHelper() {}



    /**
     * 修改组织团队信息
     * @param updatePayStartDateList
     * @param errorLog
     */
    public Set<Long> updatePayDateSalaryData(List<CollaSalaryFileDataEntity> updatePayStartDateList, List<String> errorLog) {
        // Any exception from the update, including the already wrapped KDBizException from
        // addOrgTeamSalaryData, is wrapped again with a message saying both pay start and end
        // dates failed.
        try {
            return updateEmpPosOrgRelPayDate(updatePayStartDateList, errorLog);
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("",
                ResManager.loadKDString("修改关联组织团队信息“算薪开始日期”和“算薪结束日期”均失败: {0}。", "CloudSalaryFileDataHelper_0",
                    "swc-hsas-business", ex.getMessage())));
        }
    }

    /**
     * 修改组织团队信息
     * @param updateDateList
     * @param errorLog
     * @return
     */
    private Set<Long> updateEmpPosOrgRelPayDate(List<CollaSalaryFileDataEntity> updateDateList, List<String> errorLog) {
        // An empty list returns an immutable empty set and does not call the save helper.
        if (CollectionUtils.isEmpty(updateDateList)) {
            return Collections.emptySet();
        }
        // 复用新增组织团队信息的逻辑
        return addOrgTeamSalaryData(updateDateList, errorLog);
    }

    /**
     * 新增组织团队信息
     * @param addOrgTeamList
     * @param errorLog
     * @return
     */
    public Set<Long> addOrgTeamSalaryData(List<CollaSalaryFileDataEntity> addOrgTeamList, List<String> errorLog) {
        // An empty list returns an immutable empty set and saves nothing.
        if (CollectionUtils.isEmpty(addOrgTeamList)) {
            return Collections.emptySet();
        }
        try {
            // 新增到指定的组织团队信息中
            List<Map<String, Object>> datas = new ArrayList<>(10);
            for (CollaSalaryFileDataEntity entity : addOrgTeamList) {
                DynamicObject depemp = entity.getDepEmp();
                DynamicObject existSalaryFile = entity.getExistSalaryFile();
                Map<String, Object> data = new HashMap<>(16);
                List<Map<String, Object>> workRoles = new ArrayList<>(10);
                Map<String, Object> workRole = new HashMap<>(16);
                workRole.put("workRole", depemp);
                workRole.put("workRoleId", depemp.getLong("id"));
                // 非主任职
                workRole.put("isMainWorkRole", "0");
                workRole.put("payStartDate", entity.getPayStartDate());
                Date payEndDate = entity.getPayEndDate();
                // A missing end date is replaced by SalaryFileEmpPosOrgRelHelper.getMaxDate(), so
                // every saved entry carries an end date.
                if (payEndDate == null) {
                    payEndDate = SalaryFileEmpPosOrgRelHelper.getMaxDate();
                }
                workRole.put("payEndDate", payEndDate);
                workRoles.add(workRole);
                // The salary file is identified by the boid of the existing file, not by its id.
                data.put("salaryFileId", existSalaryFile.getLong("boid"));
                data.put("workRoles", workRoles);
                datas.add(data);
            }

            // All entities are saved in one call, so a single result covers the whole batch.
            OperationResult tempOpResult = SalaryFileEmpPosOrgRelHelper.saveEmpPosOrgRel(datas);
            // On failure the validation messages are joined one per line into the exception; if
            // there are none, the operation's own message is used.
            if (tempOpResult != null && !tempOpResult.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = tempOpResult.getAllErrorOrValidateInfo();
                if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                    throw new KDBizException(tempOpResult.getMessage());
                }
                // 获取错误消息后面追加进msg
                throw new KDBizException(allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining(System.lineSeparator())));
            }
            // Success primary keys are converted to Long through their string form; for example a
            // key object 123 becomes "123" and then 123L.
            if (tempOpResult != null && tempOpResult.isSuccess()) {
                return tempOpResult.getSuccessPkIds().stream().map(item -> Long.valueOf(String.valueOf(item)))
                    .collect(Collectors.toSet());
            }
            // A null operation result gives an empty set.
            return Collections.emptySet();
        } catch (Exception ex) {
            // Every exception, including the KDBizExceptions thrown above, is wrapped once more
            // with the CloudSalaryFileDataHelper_2 message, which carries the original message.
            throw new KDBizException(ex, new ErrorCode("",
                ResManager.loadKDString("添加或修改关联组织团队信息失败: {0}", "CloudSalaryFileDataHelper_2",
                    "swc-hsas-business", ex.getMessage())));
        }
    }
    // end 协作任务生成的生效时间变更需要生成或者变更 薪资组织团队信息

    /**
     * 通过 任职ID 获取 薪资档案
     * 
     * @param depEmpId
     * @return
     */
    public DynamicObject getSalaryFileByDepEmpAndDate(Long depEmpId, Date effectTime) {
        // Defaults to isAudited false, so files in status A, B or C can match.
        return getSalaryFileByDepEmpAndDate(depEmpId, effectTime, false);
    }

    public DynamicObject getSalaryFileByDepEmpAndDate(Long depEmpId, Date effectTime, boolean isAudited) {
        List<Map<String, Object>> result = getSalaryFile(depEmpId, effectTime, isAudited);
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        // Only one params map is sent, so only the first result is read. Its matchSalaryFileVers
        // list holds the matched versions, and the first one is returned. The cast is unchecked.
        List<DynamicObject> resultList = (List<DynamicObject>)result.get(0).get("matchSalaryFileVers");
        if (CollectionUtils.isEmpty(resultList)) {
            return null;
        }
        return resultList.get(0);
    }

    public List<DynamicObject> getSalaryFileByDepEmp(Long depEmpId, boolean isAudited) {
        // Passes a null effectTime as endDate and returns every matched version, or an empty list
        // when there is none.
        List<Map<String, Object>> result = getSalaryFile(depEmpId, null, isAudited);
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }
        List<DynamicObject> resultList = (List<DynamicObject>)result.get(0).get("matchSalaryFileVers");
        if (CollectionUtils.isEmpty(resultList)) {
            return Collections.emptyList();
        }
        return resultList;
    }

    private List<Map<String, Object>> getSalaryFile(Long depEmpId, Date effectTime, boolean isAudited) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("depEmpId", depEmpId);
        params.put("endDate", effectTime);
        // Audited lookups accept only status C; otherwise A, B and C are all accepted.
        params.put("status", isAudited ? Collections.singletonList("C")
            : Arrays.asList("A", "B", "C"));
        SalaryFileServiceHelper helper = new SalaryFileServiceHelper();
        // Matching is done entirely by SalaryFileServiceHelper.matchSalaryFile on a one-element
        // list.
        return helper.matchSalaryFile(Collections.singletonList(params));
    }

    public boolean isPayRollGroupEqual(DynamicObject salaryFile, Long ruleEnginePayRollGroupId) {
        if (ruleEnginePayRollGroupId == null || salaryFile == null) {
            return false;
        }
        // A zero id is treated as no payroll group and never counts as equal.
        if (ruleEnginePayRollGroupId == 0L) {
            return false;
        }
        long payRollGrpId = salaryFile.getLong(PAYROLLGROUP_ID);
        // payRollGrpId is boxed, so Long.equals compares values.
        return ruleEnginePayRollGroupId.equals(payRollGrpId);
    }

    /**
     * 拷贝数据
     * 
     * @param newSalaryFile
     * @param commonParams
     * @param querySalaryFile
     */
    public DynamicObject confirmCopyData(DynamicObject newSalaryFile, Map<String, Object> commonParams, DynamicObject querySalaryFile) {
        // Order matters: first the fields configured for hsas_salaryfile in the current
        // collaboration are copied, then the custom results are applied, and the identity fields
        // are written last.
        CloudCollaContextHelper contextHelper = CloudCollaContextHelper.getInstance();
        HRDynamicObjectUtils.copy(querySalaryFile, newSalaryFile,
            contextHelper.parseCurrentCollaFields(commonParams, "hsas_salaryfile"));
        // 处理自定义复写是否为空的属性
        contextHelper.parseAndSetCustomizeResultOnlyExistData(newSalaryFile, commonParams, querySalaryFile);

        // 这几个必须写在后面 防止被自定义字段处理
        newSalaryFile.set("id", querySalaryFile.getLong("id"));
        // Identity fields are set after the custom processing, so custom rules cannot change id,
        // boid, sourcevid, number or name; newSalaryFile takes the identity of querySalaryFile.
        newSalaryFile.set("boid", querySalaryFile.get("boid"));
        newSalaryFile.set("sourcevid", querySalaryFile.get("sourcevid"));
        newSalaryFile.set("number", querySalaryFile.getString("number"));
        newSalaryFile.set("name", querySalaryFile.getString("name"));
        // The salaryfile field points to the queried file itself.
        newSalaryFile.set("salaryfile", querySalaryFile);
        newSalaryFile.set("iscurrentversion", "1");
        RequestContext requestContext = RequestContext.get();
        // creator is set to the current request's user.
        long userId = requestContext.getCurrUserId();
        newSalaryFile.set("creator", userId);
        // 状态设置为已审核
        newSalaryFile.set("status", "C");
        // status has been forced to C and iscurrentversion to "1" above, whatever the copied
        // values were.
        return newSalaryFile;
    }

    /**
     * 判断薪资档案关联的员组关联是否是主任职
     * @param existSalaryFile
     * @param depEmpId
     * @return
     */
    public boolean isMainWorkRole(DynamicObject existSalaryFile, Long depEmpId) {
        // A null depEmpId gives false. existSalaryFile must not be null, because its id is read
        // next.
        if (depEmpId == null) {
            return false;
        }
        long salaryFileId = existSalaryFile.getLong("id");

        // 查询员组关联中该任职的“是否主任职”
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        QFilter salaryFileQFilter = new QFilter("salaryfile.id", QCP.equals, salaryFileId);
        QFilter workRoleQFilter = new QFilter("workrole.id", QCP.equals, depEmpId);
        // Filters the relation by the salary file's id, whereas isPayStartDateBeforeRuleEngineBsed
        // filters by its boid.
        DynamicObject query = empPosOrgRelOrm.queryOne("id,number,workrole,ismainworkrole",
            new QFilter[] {salaryFileQFilter, workRoleQFilter});
        if (query == null) {
            // With no relation record, or a record with no entries, the answer comes from the
            // salary file's own depemp field.
            return isDepEmpInMainSalaryFile(salaryFileId, depEmpId);
        }
        DynamicObjectCollection entryEntity = query.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return isDepEmpInMainSalaryFile(salaryFileId, depEmpId);
        }
        for (DynamicObject dynamicObject : entryEntity) {
            long workRoleId = dynamicObject.getLong("workrole.id");
            // The first entry with the same position decides; "1" in ismainworkrole means main.
            if (depEmpId.equals(workRoleId)) {
                return "1".equals(dynamicObject.getString("ismainworkrole"));
            }
        }
        // A relation exists but none of its entries has this position: the result is false, with
        // no fallback.
        return false;
    }

    /**
     * 判断人员薪资档案中该 depEmpId 是否是主任职
     * @param salaryFileId
     * @param depEmpId
     * @return
     */
    private boolean isDepEmpInMainSalaryFile(Long salaryFileId, Long depEmpId) {
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileQFilter = new QFilter("id", QCP.equals, salaryFileId);
        QFilter workRoleQFilter = new QFilter("depemp.id", QCP.equals, depEmpId);
        QFilter dataStatusQFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        // True when the salary file with this id has depemp equal to depEmpId and a datastatus
        // among SWCHisBaseConstants.getValidStatus().
        return salaryFileOrm.isExists(new QFilter[]{salaryFileQFilter, workRoleQFilter, dataStatusQFilter});
    }

    /**
     *判断自定义要求导入的薪资档案的生效日期是否小于协作任务带过来的规则引擎中自定义字段的bsed
     * @param existSalaryFile
     * @param depEmpId
     * @param ruleEngineBsed
     * @return
     */
    public boolean isPayStartDateBeforeRuleEngineBsed(DynamicObject existSalaryFile, Long depEmpId, Date ruleEngineBsed) {
        // If any argument is null the result is false, with no query.
        if (depEmpId == null || existSalaryFile == null || ruleEngineBsed == null) {
            return false;
        }
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        // The relation is looked up by the boid of existSalaryFile.
        QFilter salaryFileQFilter = new QFilter("salaryfile.id", QCP.equals, existSalaryFile.getLong("boid"));
        QFilter workRoleQFilter = new QFilter("workrole.id", QCP.equals, depEmpId);
        DynamicObject query = empPosOrgRelOrm.queryOne("id,number,workrole,ismainworkrole,paystartdate",
            new QFilter[] {salaryFileQFilter, workRoleQFilter});
        if (query == null) {
            return false;
        }
        DynamicObjectCollection entryEntity = query.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }
        // Only the first entry with this position is checked, and break stops the loop after it.
        for (DynamicObject dynamicObject : entryEntity) {
            long workRoleId = dynamicObject.getLong("workrole.id");
            if (!depEmpId.equals(workRoleId)) {
                continue;
            }
            Date payStartDate = dynamicObject.getDate("paystartdate");
            // before is strict: a start date one day earlier than ruleEngineBsed gives true, and
            // an equal date gives false.
            if (payStartDate.before(ruleEngineBsed)) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * 通过算薪核算组和人员查询出唯一的薪资档案对象
     * 
     * @param ruleEnginePayRollGroupId
     * @param personId
     * @return
     */
    public DynamicObject getSalaryFileByPayRollGroupAndEmployee(Long ruleEnginePayRollGroupId, Long personId) {
        // A null payroll group or person gives null, with no query.
        if (ruleEnginePayRollGroupId == null || personId == null) {
            return null;
        }
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        // Together the filters ask for the current, enabled, audited (C) version with a valid
        // datastatus for this payroll group and person; queryOne returns one record.
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusQFilter = new QFilter("status", QCP.equals, "C");
        QFilter versionQFilter = new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE);
        QFilter dataStatusQFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        QFilter payRollGroupQFilter = new QFilter(PAYROLLGROUP_ID, QCP.equals, ruleEnginePayRollGroupId);
        QFilter personQFilter = new QFilter("person.id", QCP.equals, personId);
        // Selects every property listed for hsas_salaryfile by
        // SWCHisBaseDataHelper.getSelectProperties.
        return salaryFileOrm.queryOne(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"),
            new QFilter[] {enableQFilter, versionQFilter, payRollGroupQFilter, personQFilter, dataStatusQFilter,
                statusQFilter});

    }

    /**
     * 通过算薪核算组和人员查询出唯一的未审核的薪资档案对象
     * 
     * @param ruleEnginePayRollGroupId
     * @param personId
     * @return
     */
    public DynamicObject getUnAuditSalaryFileByPayRollGroupAndEmployee(Long ruleEnginePayRollGroupId, Long personId) {
        // A null payroll group or person gives null, with no query.
        if (ruleEnginePayRollGroupId == null || personId == null) {
            return null;
        }
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        // 需要拿到已保存或已提交状态的薪资档案
        QFilter statusQFilter =
            new QFilter("status", QCP.in, Arrays.asList("A", "B"));
        QFilter versionQFilter = new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE);
        QFilter payRollGroupQFilter = new QFilter(PAYROLLGROUP_ID, QCP.equals, ruleEnginePayRollGroupId);
        QFilter personQFilter = new QFilter("person.id", QCP.equals, personId);
        // Unlike the audited lookup, there is no datastatus filter; only saved (A) or submitted
        // (B) current versions match.
        return salaryFileOrm.queryOne(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"),
            new QFilter[] {enableQFilter, versionQFilter, payRollGroupQFilter, personQFilter, statusQFilter});

    }

    /**
     * An empty list returns an empty set and runs no operation.
     */
    public Set<Long> insertSalaryData(List<DynamicObject> salaryFiles, List<String> errorLog) {
        if (CollectionUtils.isEmpty(salaryFiles)) {
            return Collections.emptySet();
        }
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        // 预设ID
        salaryFiles.stream().forEach(item -> item.set("id", ORM.create().genLongId("hsas_salaryfile")));
        // 调用保存操作
        OperationResult saveOpResult = invokeOperation(salaryFiles, "save");
        // On failure the message and each validation info are added to the caller's errorLog,
        // logged, and thrown as a KDException with the joined log; the later steps do not run.
        if (!saveOpResult.isSuccess()) {
            String message = saveOpResult.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                errorLog.add(message);
            }
            List<IOperateInfo> allErrorOrValidateInfo = saveOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            LOGGER.info("[colla]: local Invoke salaryfile save Operation error. msg = {}", errorLog);
            throw new KDException(new ErrorCode("CloudCollaSalaryFileDataAssemblePlugin_insertSalaryData_save",
                errorLog.stream().collect(Collectors.joining(System.lineSeparator()))));
        }
        // 调用提交操作
        List<Object> savePkIds = saveOpResult.getSuccessPkIds();
        // 只查已保存的数据
        DynamicObject[] savedData =
            salaryFileOrm.query(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"),
                new QFilter[] {new QFilter("id", QCP.in, savePkIds),
                    new QFilter("status", QCP.equals, "A")});
        // If no record is in status A, invokeOperation returns a success result without running
        // submit.
        OperationResult submitOpResult = invokeOperation(Arrays.asList(savedData), "submit");
        if (!submitOpResult.isSuccess()) {
            String message = submitOpResult.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                errorLog.add(message);
            }
            List<IOperateInfo> allErrorOrValidateInfo = submitOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            LOGGER.info("[colla]: local Invoke salaryfile submit Operation error. msg = {}", errorLog);
            throw new KDException(new ErrorCode("CloudCollaSalaryFileDataAssemblePlugin_insertSalaryData_submit",
                errorLog.stream().collect(Collectors.joining(System.lineSeparator()))));
        }

        // 调用审核操作
        List<Object> submitPkIds = submitOpResult.getSuccessPkIds();
        // 只查已提交的数据
        DynamicObject[] submitDatas =
            salaryFileOrm.query(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"),
                new QFilter[] {new QFilter("id", QCP.in, submitPkIds),
                    new QFilter("status", QCP.equals, "B")});
        OperationResult auditOpResult = invokeOperation(Arrays.asList(submitDatas), "audit");
        // Error handling here matches the save step; the audit error code ends in _audit.
        if (!auditOpResult.isSuccess()) {
            String message = auditOpResult.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                errorLog.add(message);
            }
            List<IOperateInfo> allErrorOrValidateInfo = auditOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            LOGGER.info("[colla]: local Invoke salaryfile audit Operation error. msg = {}", errorLog);
            throw new KDException(new ErrorCode("CloudCollaSalaryFileDataAssemblePlugin_insertSalaryData_audit",
                errorLog.stream().collect(Collectors.joining(System.lineSeparator()))));
        }
        // Returns the boids of the records queried after save, not of those confirmed by audit.
        return Arrays.stream(savedData).map(item -> item.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 调用本地操作
     * 
     * @param datas
     * @param operateType
     * @return
     */
    public OperationResult invokeOperation(List<DynamicObject> datas, String operateType) {
        // An empty list gives a success result without running the operation, so a chain of steps
        // can go on with empty batches.
        if (CollectionUtils.isEmpty(datas)) {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(true);
            return operationResult;
        }

        // Every call sets the cloudcolla and ishasright variables to "true" and skips both data
        // permission checks.
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("cloudcolla", "true");
        opOption.setVariableValue("ishasright", "true");
        // 跳过数据权限校验
        opOption.setVariableValue("skipCheckDataPermission", "true");
        opOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationServiceImpl operationService = new OperationServiceImpl();

        // Runs the named operation, for example save, submit or audit, locally on all records in
        // one call.
        OperationResult tempOpResult =
            operationService.localInvokeOperation(operateType, datas.toArray(new DynamicObject[] {}), opOption);
        return tempOpResult;
    }

    /**
     * 变更操作
     * 
     * @param salaryFiles
     * @param errorLog
     */
    public Set<Long> confirmChangeSalaryData(List<DynamicObject> salaryFiles, List<String> errorLog) {
        // A null or empty list returns an empty set.
        if (salaryFiles == null || salaryFiles.isEmpty()) {
            return Collections.emptySet();
        }
        // 直接调用本地的变更操作
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("cloudcolla", "true");
        opOption.setVariableValue("ishasright", "true");
        // 跳过数据权限校验
        opOption.setVariableValue("skipCheckDataPermission", "true");
        opOption.setVariableValue("skipCheckSpecialDataPermission", "true");

        // saveafteraudit runs on all files in one call, with the same option variables as
        // invokeOperation.
        OperationResult opResult =
            operationService.localInvokeOperation("saveafteraudit", salaryFiles.toArray(new DynamicObject[] {}), opOption);
        // On failure the message and validation infos are added to errorLog, and a KDException
        // with the joined log is thrown.
        if (!opResult.isSuccess()) {
            String message = opResult.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                errorLog.add(message);
            }
            List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            LOGGER.info("[colla]:confirmChangeSalaryData saveTimeVersion getErrorMessage={0}", opResult.getMessage());
            throw new KDException(new ErrorCode("CloudCollaSalaryFileDataAssemblePlugin_insertSalaryData_confirmchage",
                errorLog.stream().collect(Collectors.joining(System.lineSeparator()))));
        }
        // Success primary keys are converted to Long through their string form.
        return opResult.getSuccessPkIds().stream().map(item -> Long.valueOf(String.valueOf(item))).collect(Collectors.toSet());
    }

    /**
     * 校验组员关联 的的人员组
     * 
     * @param salaryFileObject
     */
    public void validateEmpGroup(DynamicObject salaryFileObject) {
        // A null file is skipped with no check.
        if (salaryFileObject == null) {
            return;
        }
        // The business field of the employee group must equal this fixed id. Any other value,
        // including 0 when the group has no business field, throws.
        Long businessFieldId = 107010L;
        long fieldId = salaryFileObject.getLong("empgroup.bussinessfield.id");
        if (!businessFieldId.equals(fieldId)) {
            throw new KDBizException(ResManager.loadKDString("选择的计薪人员组不是算发薪管理的人员组，无法保存。", "CloudSalaryFileDataHelper_3",
                "swc-hsas-business", new Object[0]));
        }
    }
    public void validateEffectDate(Map<String, DynamicObject> databaseDatas, DynamicObject salaryFile) throws ParseException {
        if(salaryFile == null) {
             return;
        }
        // Pattern used to normalise the effective date below.
        final String dateFormat = "yyyy-MM-dd";
        // 生效日期
        Date tempEffactDate = salaryFile.getDate("bsed");
        // A null bsed throws, so every file that passes has an effective date.
        if(tempEffactDate == null) {
           throw new KDBizException(ResManager.loadKDString("人员薪资档案的生效日期不能为空，请检查协作规则配置。","CloudSalaryFileDataHelper_4", "swc-hsas-business", new Object[0]));
        }
        // The date is normalised with the yyyy-MM-dd pattern; ParseException from this step is
        // declared to the caller.
        Date effectDate = SWCDateTimeUtils.formatDateToDate(tempEffactDate, dateFormat);

        // Writes the normalised date back so later steps read it.
        salaryFile.set("bsed", effectDate);
    }
    public void validateAndSetPayrollGroup(Map<String, DynamicObject> databaseDatas, DynamicObject salaryFileObject, Long orgId) {
        // 判断库中员工的薪资档案是否存在
        DynamicObject databaseSalaryFile = getDatabaseSalaryFile(salaryFileObject, databaseDatas);
        if (databaseSalaryFile != null) {
        	// 人员算薪核算组
            Long dataBasePayRollGroupId = databaseSalaryFile.getLong(PAYROLLGROUP_ID);
            // 协作规则算薪核算组
            Long payRollGroupId = salaryFileObject.getLong(PAYROLLGROUP_ID);
            // Existing file: its payroll group must equal the incoming one. For example, a stored
            // 5 and an incoming 6 throws with the employee name, number, position number and file
            // number.
            if(!dataBasePayRollGroupId.equals(payRollGroupId)) {
            	throw new KDBizException(ResManager.loadKDString("{0}（{1}）：任职经历({2})已存在于人员薪资档案（{3}），且薪资档案的薪资核算组与协作规则不一致，无法变更人员薪资档案。",
                        "CloudSalaryFileDataHelper_7", "swc-hsas-business", salaryFileObject.getString("employee.showname"), 
                        salaryFileObject.getString("employee.empnumber"), salaryFileObject.getString("empposinfo.number"), databaseSalaryFile.getString("number")));
            }
        } else {
            // 对目标组织  和 薪资核算组的算发薪管理组织 做对比
            long dataBaseOrgId = salaryFileObject.getLong("payrollgroup.org.id");
            if (!orgId.equals(dataBaseOrgId)) {
                LOGGER.info("[colla]: database salaryfile payrollgroup {} != {} ", dataBaseOrgId, orgId);
                throw new KDBizException(ResManager.loadKDString("薪资核算组的算发薪管理组织与当前协作任务的算发薪管理组织不一致，无法新增人员薪资档案。",
                    "CloudSalaryFileDataHelper_8", "swc-hsas-business", new Object[0]));
            }
        }
    }

    public void setPropertyValue(DynamicObject salaryFile, Map<String, List<DynamicObject>> commonDatas, String property,
        String entityName) {
        // A missing or empty list for the entity leaves the property unchanged.
        List<DynamicObject> tempList = commonDatas.get(entityName);
        if (CollectionUtils.isEmpty(tempList)) {
            return;
        }
        // The first entry with iscurrentversion true is set; if there is none the property is left
        // unchanged.
        Optional<DynamicObject> assertDynamicObject = tempList.stream().filter(item -> item.getBoolean("iscurrentversion")).findFirst();
        assertDynamicObject.ifPresent(item -> salaryFile.set(property, item));
    }

    public Optional<DynamicObject> getCurrentEntity(Map<String, List<DynamicObject>> commonDatas, String entityName) {
        // A null map, or a missing or empty list, gives an empty Optional.
        if (commonDatas == null) {
            return Optional.empty();
        }
        List<DynamicObject> datas = commonDatas.get(entityName);
        if (datas == null || datas.size() == 0) {
            return Optional.empty();
        }
        Optional<DynamicObject> assertDynamicObject = datas.stream().filter(item -> item.getBoolean("iscurrentversion")).findFirst();
        return assertDynamicObject;
    }

    /**
     * Returns the id of the current version, or null when there is none.
     */
    public Long getCurrentEntityId(Map<String, List<DynamicObject>> commonDatas, String entityName) {
        Optional<DynamicObject> currentEntity = getCurrentEntity(commonDatas, entityName);
        if (currentEntity.isPresent()) {
            return currentEntity.get().getLong("id");
        }
        return null;
    }

    /**
     * Joins the keys with '#'; for example "12" and "34" give "12#34". Null or no keys give "".
     */
    private String appendKeys(Object... keys) {
        if (keys == null || keys.length == 0) {
            return "";
        }
        return Arrays.stream(keys).map(String::valueOf).collect(Collectors.joining("#"));
    }

    /**
     * 注意：为了满足两种场景的更新数据，此处数据结构为 map
     * @param salaryFiles
     * @return
     */
    public Map<String, DynamicObject> getDatabaseDatas(List<DynamicObject> salaryFiles) {
        // 外部传入的key 都处理为字符串的key， 方便后面查找数据
        Map<String, DynamicObject> result = new HashMap<>(salaryFiles.size());
        // Collects each incoming file's ids; a zero id is put in the lists as null.
        List<Long> employeeIds = new ArrayList<>(salaryFiles.size());
        List<Long> empposInfoIds = new ArrayList<>(salaryFiles.size());
        List<Long> payRollGroupIds = new ArrayList<>(salaryFiles.size());
        salaryFiles.forEach(item -> {
            long employeeId = item.getLong(EMPLOYEE_ID);
            long empPosInfoId = item.getLong(EMPPOSINFO_ID);
            long payRollGroupId = item.getLong(PAYROLLGROUP_ID);
            employeeIds.add(employeeId != 0L ? employeeId : null);
            empposInfoIds.add(empPosInfoId != 0L ? empPosInfoId : null);
            payRollGroupIds.add(payRollGroupId != 0L ? payRollGroupId : null);
        });
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        // Each in filter uses the whole id list, so rows are matched to a file's exact pair only
        // later, through the keys.
        QFilter employeeQfilter = new QFilter(EMPLOYEE_ID, QCP.in, employeeIds);
        QFilter empposInfoQfilter = new QFilter(EMPPOSINFO_ID, QCP.in, empposInfoIds);
        QFilter payRollGroupQfilter = new QFilter(PAYROLLGROUP_ID, QCP.in, payRollGroupIds);
        QFilter enableQfilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusQfilter = new QFilter("status", QCP.not_equals, "E");
        QFilter currentQfilter = new QFilter("iscurrentversion", QCP.equals, "1");

        // Two queries: one by employee and position, one by employee and payroll group. Both want
        // enabled, current versions whose status is not E.
        DynamicObject[] tempEmployeePosResults =
            salaryFileOrm.query(SALARY_FILE_PROPERTY, new QFilter[] {employeeQfilter, empposInfoQfilter, enableQfilter, statusQfilter, currentQfilter});
        DynamicObject[] tempEmployeePayRollGrpResults =
            salaryFileOrm.query(SALARY_FILE_PROPERTY, new QFilter[] {employeeQfilter, payRollGroupQfilter, enableQfilter, statusQfilter, currentQfilter});

        // 存放查询结果
        List<DynamicObject> queryResults = new ArrayList<>(10);
        List<DynamicObject> employeePosResults = Arrays.asList(tempEmployeePosResults);
        List<DynamicObject> employeePayRollGrpResults = Arrays.asList(tempEmployeePayRollGrpResults);
        queryResults.addAll(employeePosResults);
        queryResults.addAll(employeePayRollGrpResults);
        // With no rows the result is null, not an empty map; getDatabaseSalaryFile accepts null.
        if (queryResults.size() == 0) {
            return null;
        }
        for (DynamicObject queryResult : queryResults) {
            long salaryFileId = queryResult.getLong("id");
            long employeeId = queryResult.getLong(EMPLOYEE_ID);
            long empposInfoId = queryResult.getLong(EMPPOSINFO_ID);
            long payRollGroupId = queryResult.getLong(PAYROLLGROUP_ID);
            // Rows where any of id, position, employee or payroll group is zero are skipped.
            if (!isAnyNotBlank(salaryFileId, empposInfoId, employeeId, payRollGroupId)) {
                continue;
            }
            // Each row is stored under two keys, and a later row with the same key overwrites an
            // earlier one. For example, employee 12, position 34 and group 56 give "12#34" and
            // "12#56".
            result.put(appendKeys(String.valueOf(employeeId), String.valueOf(empposInfoId)), queryResult);
            result.put(appendKeys(String.valueOf(employeeId), String.valueOf(payRollGroupId)), queryResult);
        }
        return result;
    }

    /**
     * True only when every key is nonzero; no keys give false.
     */
    private boolean isAnyNotBlank(long... keys) {
        if (keys == null || keys.length == 0) {
            return false;
        }
        for (long key : keys) {
            if (key == 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通过 key 从 databaseData 中获取与之对应的人员薪资档案
     * @param salaryFile
     * @param databaseData
     * @return
     */
    public DynamicObject getDatabaseSalaryFile(DynamicObject salaryFile, Map<String, DynamicObject> databaseData) {
        // A null or empty map gives null.
        if (databaseData == null || databaseData.isEmpty()) {
            return null;
        }
        String employeeId = String.valueOf(salaryFile.getLong(EMPLOYEE_ID));
        String empposInfoId = String.valueOf(salaryFile.getLong(EMPPOSINFO_ID));
        String payRollGroupId = String.valueOf(salaryFile.getLong(PAYROLLGROUP_ID));

        // The position key is tried first, then the payroll group key. For example, employee 12
        // with position 99 and group 56: "12#99" misses and "12#56" hits.
        DynamicObject querySalaryFile = databaseData.get(appendKeys(employeeId, empposInfoId));
        if (querySalaryFile != null) {
            return querySalaryFile;
        }
        DynamicObject payRolSalaryfile = databaseData.get(appendKeys(employeeId, payRollGroupId));
        if (payRolSalaryfile != null) {
            return payRolSalaryfile;
        }
        return null;
    }

    /**
     * 人员薪资档案部分字段校验
     *
     * @param salaryFile
     * @param helper
     */
    public void validate(DynamicObject salaryFile, CloudSalaryFileDataHelper helper) {
        // Builds the lookup for just this file through the helper passed in, not through this
        // instance; validateEffectDate receives the map.
        Map<String, DynamicObject> databaseDatas = helper.getDatabaseDatas(Collections.singletonList(salaryFile));
        // 校验生效日期
        try {
            // ParseException from normalising the date is wrapped in a KDBizException with the
            // CloudSalaryFileDataHelper_9 message.
            helper.validateEffectDate(databaseDatas, salaryFile);
        } catch(ParseException ex) {
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("人员薪资档案的生效日期校验出现异常，请查看系统日志。", "CloudSalaryFileDataHelper_9", "swc-hsas-business", new Object[0])));
        }
        // 校验组员关联 的的人员组
        helper.validateEmpGroup(salaryFile);
    }

    /**
     * 薪资档案的公共值设置
     *
     * @param salaryFile
     * @param assembleSaveData
     * @param commonParams
     */
    public void setCommonValue(DynamicObject salaryFile, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams) {
        // person and employee come from the current versions in assembleSaveData, if there are
        // any.
        setPropertyValue(salaryFile, assembleSaveData, "person", "hsas_personhr");
        setPropertyValue(salaryFile, assembleSaveData, "employee", "hsas_employee");

        // 根据协作任务的算发薪管理组织设置组织
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bos_org");
        // The organisation is first set from bos_org using the task's orgId; commonParams must
        // hold a Long under orgId or the cast fails.
        Long orgId = (Long)commonParams.get("orgId");
        DynamicObject dy = serviceHelper.queryOne(orgId);
        salaryFile.set("org", dy);

        // 薪资档案的国家地区和组织取自薪资核算组
        DynamicObject payRollGroup = salaryFile.getDynamicObject(PAY_ROLL_GROUP);
        // When a payroll group is set, it overrides org and also gives payrollregion from its
        // country.
        if (null != payRollGroup) {
            salaryFile.set("payrollregion", payRollGroup.getDynamicObject("country"));
            salaryFile.set("org", payRollGroup.getDynamicObject("org"));
        }

        // 设置任职
        Optional<DynamicObject> currentEntity = getCurrentEntity(assembleSaveData, "hsas_depemp");
        // depemp is set only when a current hsas_depemp version exists; otherwise isescrowstaff is
        // not touched.
        if (currentEntity.isPresent()) {
            DynamicObject depEmpObject = currentEntity.get();
            salaryFile.set("depemp", depEmpObject);

            // 是否托管员工。判断人员组织的管理组织  和 任职经历 的管理组织是否相等
            if (depEmpObject.getLong(ADMINORG_ID) != salaryFile.getLong(ADMINORG_ID)) {
                salaryFile.set("isescrowstaff", "1");
            } else {
                salaryFile.set("isescrowstaff", "0");
            }
        }
        // managingscope comes from the current hsas_managingscope version, if there is one.
        setPropertyValue(salaryFile, assembleSaveData, "managingscope", "hsas_managingscope");
        // 状态设置为已审核
        salaryFile.set("status", "C");
        // Status C and enable "1" are always written, whatever the incoming values.
        salaryFile.set("enable", "1");

        // 设置支付状态
        DynamicObject dynamicObject = salaryFile.getDynamicObject("salarycalcstyle");
        // paystatus is copied only when salarycalcstyle is set and its type declares the
        // salarycalstyle property.
        if(dynamicObject != null && dynamicObject.getDataEntityType().getProperties().containsKey(SALARY_CAL_STYLE)) {
           // 支付状态与工资核算方式一致
            salaryFile.set("paystatus", dynamicObject.getString(SALARY_CAL_STYLE));
        }

    }

    /**
     * 关联个税档案
     *
     * @param taxFileId
     * @param SalaryFileId
     */
    public Map<String, Object> relateSalaryTaxFile(Long taxFileId, Long SalaryFileId) {
        SWCDataServiceHelper relOrm = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        // Looks up an existing audited relation between this salary file and tax file; its id is
        // passed on as oldRelId, or null when there is none.
        DynamicObject data = relOrm.queryOne(new QFilter[] {new QFilter("status", QCP.equals, "C"),
            new QFilter("salaryfile", QCP.equals, SalaryFileId), new QFilter("taxfile", QCP.equals, taxFileId)});
        Long oldRelId = null;
        if(data != null) {
            oldRelId = data.getLong("id");
        }
        // The linking itself is done by SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile.
        BaseResult<?> baseResult = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFileId, SalaryFileId, oldRelId);
        Map<String,Object> result = new HashMap<>(16);
        // The result map always holds success; errorMsg is added only on failure, with the
        // service's message.
        if(baseResult.isSuccess()) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        result.put("success", Boolean.FALSE);
        result.put("errorMsg", baseResult.getMessage());
        return result;
    }
}
