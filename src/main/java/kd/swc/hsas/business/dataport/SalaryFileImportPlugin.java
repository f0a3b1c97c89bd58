/*
 * Extends the import of salary files (hsas_salaryfile) in three ways: extra lookup properties,
 * resolution of ambiguous base data, and per-row filling and validation once rows are assembled.
 * afterAssembleData is the main path. It loads the user's permission sets and batch-queries stored
 * salary files, primary assignments, position-org records and employees once for all rows. It then
 * walks the rows in order, filling assignment, admin org and start date, checking permissions and
 * then the business rules. Errors are recorded per row through PersonImportLogger instead of being
 * thrown, so one row can collect several messages. The nested ImportPermHelper turns a bitmask of
 * failed permission checks into the list of missing permissions shown to the user.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.MultiLangEnumBridge;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The four overridden IPersonImportPlugin hooks are the entry points: setDataBaseSelectProp,
 * fillSpecificBasedataBasedOnRel, afterAssembleData and fillBasedataWithSpecialUseStatus; the
 * remaining methods are private helpers.
 */
public class SalaryFileImportPlugin implements IPersonImportPlugin {
    /**
     * Bit flags, one per permission dimension, where flag 1<<k matches key k of getMap; a set bit
     * means that check failed for the row, so a mask of 0 means every checked dimension passed.
     */
    static class ImportPermHelper {
        /**
         * 计薪人员组
         */
        public static final int EMP_GROUP_PERM = 0b0000_0001;
        /**
         * 挂靠行政组织
         */
        public static final int ADMIN_ORG_PERM = 0b0000_0010;
        /**
         * 算薪管理组织
         */
        public static final int ORG_PERM = 0b0000_0100;
        /**
         * 薪资核算组
         */
        public static final int PAY_PROLL_GROUP = 0b0000_1000;

        /**
         * 发薪管理属地
         */
        public static final int PAY_PROLL_REGION = 0b0001_0000;

        /**
         * 主要岗位的权限
         */
        public static final int EMP_POS_INFO = 0b0010_0000;

        private ImportPermHelper() {

        }

        /**
         * Builds a new map on each call from bit position to the localized name of that dimension.
         * Each default text ends with the enumeration comma '、' so that names can be concatenated
         * and the last comma dropped by getPlaceHolderTips. Keys 0 to 5 must stay aligned with the
         * flag constants above.
         */
        private static Map<Integer, MultiLangEnumBridge> getMap() {
            int empGroupPermIndex = 0;
            int adminOrgPermIndex = 1;
            int orgPermIndex = 2;
            int payRollGroupPermIndex = 3;
            int payRollRegionPermIndex = 4;
            int empPosPermIndex = 5;
            Map<Integer, MultiLangEnumBridge> map = new HashMap<>(16);
            map.put(empGroupPermIndex,
                new MultiLangEnumBridge("“计薪人员组”、", "ImportPermHelper_0", "swc-hsas-business"));
            map.put(adminOrgPermIndex,
                new MultiLangEnumBridge("“挂靠行政组织”、", "ImportPermHelper_1", "swc-hsas-business"));
            map.put(orgPermIndex,
                new MultiLangEnumBridge("“算发薪管理组织”、", "ImportPermHelper_2", "swc-hsas-business"));
            // 薪资核算组权限控制
            map.put(payRollGroupPermIndex,
                new MultiLangEnumBridge("“薪资核算组”、", "ImportPermHelper_3", "swc-hsas-business"));
            // 发薪管理属地权限
            map.put(payRollRegionPermIndex,
                new MultiLangEnumBridge("“发薪管理属地”、", "ImportPermHelper_4", "swc-hsas-business"));
            map.put(empPosPermIndex,
                new MultiLangEnumBridge("“主要岗位”、", "ImportPermHelper_5", "swc-hsas-business"));
            return map;
        }

        /**
         * @param perm 0 全有
         * @return 缺少功能定位集合索引
         */
        public static List<Integer> returnNoPerm(int perm) {
            // Decodes the mask by left-padding its binary string to the map size and scanning from
            // the rightmost character (bit 0) leftwards, so missing indices come out in ascending
            // order. Example: 34 (ADMIN_ORG_PERM | EMP_POS_INFO) gives '100010' and the scan
            // yields [1, 5]; 0 pads to '000000' and yields an empty list.
            String binAryStr = Integer.toBinaryString(perm);
            // Number of leading zeros to add; for 4 the string is '100', so 3 zeros make '000100'.
            // A mask using a bit beyond the map size would make this negative, and then no padding
            // is added.
            int lackedBit = getMap().size() - binAryStr.length();
            StringBuilder sb = new StringBuilder();
            while (lackedBit-- > 0) {
                sb.append('0');
            }
            sb.append(binAryStr);
            char[] binAryChar = sb.toString().toCharArray();
            List<Integer> res = new ArrayList<>();
            int maxIndex = binAryChar.length - 1;
            // Character i holds bit maxIndex - i, so position 3 of '000100' is bit 2, which is
            // ORG_PERM.
            for (int i = maxIndex; i >= 0; i--) {
                if (binAryChar[i] == 49) { // 字符1
                    res.add(maxIndex - i);
                }
            }
            return res;
        }

        /**
         * get place holder tips
         *
         * @param list 缺少权限的索引集合
         * @return 拼接后的提示文本
         */
        public static String getPlaceHolderTips(List<Integer> list) {
            // Concatenates the localized names of the given indices in list order, then removes
            // the final character, the trailing separator. The list must be non-empty;
            // validatePerm calls this only when something is missing. Example: [1, 5] yields
            // “挂靠行政组织”、“主要岗位” with the default texts.
            StringBuilder placeHolderTips = new StringBuilder();
            for (Integer index : list) {
                placeHolderTips.append(getMap().get(index).loadKDString());
            }
            return placeHolderTips.deleteCharAt(placeHolderTips.length() - 1).toString();
        }
    }

    public static final Log logger = LogFactory.getLog(SalaryFileImportPlugin.class);
    /**
     * Separator between the four ids joined by getUniqueFieldsKey.
     */
    private static final char UNDER_LINE = '_';
    private static final String QUESTION_MARK = "?";
    private static final String FUSEORGID = "fuseorgid";
    private static final String FDATAID = "fdataid";

    /**
     * Adds extra properties to fetch when the import resolves base data of the given entity, so
     * later steps can read them, for example orgteam, startdate and employee.person of
     * hsas_depemp. Entities not listed in the switch get no extra properties.
     */
    @Override
    public void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
        logger.info("setDataBaseSelectProp...entityId={}", entityId);
        switch (entityId) {
            case "hbss_empgroup":
                selectProps.add("bussinessfield");
                break;
            // 获取薪资核算组中的薪资核算主体以及创建组织
            case "hsas_payrollgrp":
                selectProps.add("paysubject");
                selectProps.add("createorg");
                selectProps.add("country");
                selectProps.add("currency.id");
                selectProps.add("firstbsed");
                break;
            case "hsas_person":
                selectProps.add("empposinfo.adminorg.id");
                break;
            case "hsas_employee":
                selectProps.add("empnumber");
                selectProps.add("person");
                break;
            case "hsas_salarycalcstyle":
                selectProps.add("country");
                selectProps.add("countrytype");
                selectProps.add("ctrlstrategy");
                selectProps.add("salarycalstyle");
                break;
            case "hsas_depemp": {
                selectProps.add("orgteam");
                selectProps.add("orgteam.name");
                selectProps.add("dutyworkroles.name");
                selectProps.add("isprimary");
                selectProps.add("otclassify.number");
                selectProps.add("employee.id");
                selectProps.add("employee.person");
                selectProps.add("cmpemp.number");
                selectProps.add("postype.name");
                selectProps.add("startdate");
                selectProps.add("enddate");
                selectProps.add("sysenddate");
                selectProps.add("laborrelrecord");
                logger.info("setDataBaseSelectProp...{}", selectProps.toString());
                break;
            }
            default:
        }
    }

    /**
     * Handles the employee field when its lookup matched two or more records. It picks an
     * assignment (hsas_depemp) by the employee number and, if given, the assignment number, then
     * sets both the employee and depemp from it. Returns true whenever it took over the field,
     * including when it only recorded an error. Returns false for other fields, a null list or
     * fewer than two matches.
     */
    @Override
    public boolean fillSpecificBasedataBasedOnRel(DynamicProperty dp, DynamicObject dyobj, List<DynamicObject> basedataDyobjs,
        Map<String, Object> fillData, int rowIndex, PersonImportLogger importLogger) {
        // 该计薪人员不存在业务编码为“{0}”的任职经历，请修改后再试。
        String msgNotExistsWithEmp = ResManager.loadKDString("该计薪人员不存在业务编码为“{0}”的任职经历，请修改后再试。", "SalaryFileImportPlugin_21",
            "swc-hsas-business");
        // 该计薪人员不存在有效的任职经历，请修改后再试。
        String msgNotExists =
            ResManager.loadKDString("该计薪人员不存在有效的任职经历，请修改后再试。", "SalaryFileImportPlugin_22", "swc-hsas-business");
        // 计薪人员匹配到多条数据时，按计薪人员编码和任职经历业务编码查询有效的任职经历，并以该经历关联的计薪人员为准
        if (basedataDyobjs != null && "employee".equals(dp.getName()) && basedataDyobjs.size() >= 2) {
            // Both cells are read as strings and used as numbers in the filters below.
            String employeeNumber = dyobj.getString("employee");
            String depEmpNumber = dyobj.getString("depemp");
            SWCDataServiceHelper employeeServiceHelper = new SWCDataServiceHelper("hsas_employee");
            SWCDataServiceHelper depempServiceHelper = new SWCDataServiceHelper("hsas_depemp");
            QFilter employeeFilter = new QFilter("employee.empnumber", "=", employeeNumber);
            // Without an assignment number, every assignment under that employee number qualifies
            // and the sort order below decides which one is used.
            if (SWCStringUtils.isNotEmpty(depEmpNumber)) {
                employeeFilter.and("number", "=", depEmpNumber);
            }
            QFilter notAbandonFilter = new QFilter("iscurrentversion", "!=", "-1");
            BaseDataHisHelper.addHisCurrFilter(employeeFilter);
            // 根据业务编码查员工和人员的关联关系
            DynamicObject[] depempArray =
                depempServiceHelper.query(SWCHisBaseDataHelper.getSelectProperties(depempServiceHelper.getEntityName()),
                    new QFilter[] {employeeFilter, notAbandonFilter}, "enddate desc, startdate desc, createtime desc");
            // The sort enddate desc, startdate desc, createtime desc puts the latest-ending
            // assignment first; ties go to the later start, then the later creation. That first
            // record supplies both the employee and depemp.
            if (!SWCArrayUtils.isEmpty(depempArray)) {
                // The employee is re-read by the chosen assignment's employee id, so the field
                // holds that assignment's employee and not one of the ambiguous matches.
                dyobj.set(dp.getName(), employeeServiceHelper.queryOne(depempArray[0].get("employee.id")));
                dyobj.set("depemp", depempArray[0]);
            } else {
                // Clearing the field leaves the row without an employee; which message is recorded
                // depends on whether an assignment number was supplied.
                dyobj.set(dp.getName(), null);
                // 页面不用处理，只需要加错误信息即可
                if (SWCStringUtils.isNotEmpty(depEmpNumber)) {
                    // 该计薪人员不存在业务编码为“{0}”的任职经历，请修改后再试
                    importLogger.putRowError(rowIndex, MessageFormat.format(msgNotExistsWithEmp, depEmpNumber));
                } else {
                    // 该计薪人员不存在有效的任职经历，请修改后再试
                    importLogger.putRowError(rowIndex, msgNotExists);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs once per batch after the rows are assembled. Permission sets and all database lookups
     * are fetched before the row loop, so the loop itself issues no salary-file or assignment
     * queries. Within each row the steps run in a fixed order, because later steps read what
     * earlier ones fill in.
     */
    @Override
    public void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData,
        PersonImportLogger importLogger, List<ImportRowInfo> rowInfos) {
        // 判断当前用户是否为超级管理员
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
        // Business-unit permission result, checked later against each row's org.id in
        // hasBosOrgPermission; the four sets below are all fetched for the same permission item
        // id.
        HasPermOrgResult hasPermOrgResult = SalaryFilePermissionHelper.getBusinessUnitPermissionResult();
        Map<String, Set<Long>> userPermissionMap = new HashMap<>(4);
        Set<Long> importPermissionOrgIds =
            SalaryFilePermissionHelper.getOrgIdsByPermissionId("47156aff000000ac");
        Set<Long> importPermissionEmpGroupIds =
            SalaryFilePermissionHelper.getEmpGroupIdsByPermissionId("47156aff000000ac");
        Set<Long> payRollGroupIdsByPermissionId =
            SalaryFilePermissionHelper.getPayRollGroupIdsByPermissionId("47156aff000000ac");
        // 根据权限 获取用户.当前可用的国家地区范围
        Set<Long> countrySetByPermItem =
            SalaryFilePermissionHelper.getCountrySetByPermItem("47156aff000000ac");
        // The map keys are the names validatePerm reads back; a null set under a key makes the
        // matching has* check pass every row.
        userPermissionMap.put("adminOrg", importPermissionOrgIds);
        userPermissionMap.put("empGroup", importPermissionEmpGroupIds);
        userPermissionMap.put("payRollGroup", payRollGroupIdsByPermissionId);
        userPermissionMap.put("country", countrySetByPermItem);

        // Stored files, except those with status E, whose numbers appear in the import. They feed
        // the submitted set, the uniqueness-key map and the number map.
        DynamicObject[] salaryFileArray = querySalaryFile(rowInfos);
        // 查询所有的废弃档案，校验是否添加了废弃的档案
        Set<String> abandonSalaryFile = getAbandonSalaryFileByIds(rowInfos);
        // 查询薪资档案是否提交，提交后的档案报错处理
        Set<String> submitSalaryFile = getSubmitSalaryFileByIds(salaryFileArray);
        Map<String, List<DynamicObject>> personFileMap = getSalaryFileKeyMap(salaryFileArray);
        Map<String, DynamicObject> salaryFileNumberMap = getSalaryFileNumberMap(salaryFileArray);
        // The three lookup maps have different keys. depempInfoMap is keyed by person id and
        // covers only persons whose row lacks an assignment. empPosInfoMap is keyed by assignment
        // id. employeeInfoMap is keyed by employee id.
        Map<Long, DynamicObject> depempInfoMap = getDepempInfoMap(rowInfos);
        Map<Long, DynamicObject> empPosInfoMap = getEmpPosInfoMap(rowInfos);
        Map<Long, DynamicObject> employeeInfoMap = getEmployeeInfoMap(rowInfos);
        getUserSalaryFileMap(rowInfos);
        // 根据算发薪方式具有的组织查询算发薪方式具有的组织地区
        Map<Long, Set<Long>> useableSalaryCalsList = getUseableSalaryCalsList(rowInfos);
        // 档案中的任职经历、行政组织为空时需要从任职经历补齐
        for (ImportRowInfo rowInfo : rowInfos) {
            Map<String, DynamicObject> dyobjs = rowInfo.getDyobjs();
            DynamicObject salaryFileDyobj = dyobjs.get("hsas_salaryfile");
            // Must run first: it may fill depemp and empposinfo, which setAdminOrg, the permission
            // checks and setBsedDate all read.
            setEmpPosInfo(depempInfoMap, empPosInfoMap, employeeInfoMap, importLogger, rowInfo);
            // Afterwards adminorg holds either the imported value or the assignment's orgteam.
            setAdminOrg(salaryFileDyobj);
            // 记录自动带出的计薪身份
            salaryFileDyobj.set("paystatus", salaryFileDyobj.getString("salarycalcstyle.salarycalstyle"));
            // isPass stays true for super users, who skip validatePerm entirely.
            boolean isPass = true;
            // 如果是超级管理员则不校验管理组织权限
            if (!isSuperUser) {
                isPass = validatePerm(hasPermOrgResult, userPermissionMap, salaryFileDyobj, rowInfo, importLogger);
            }
            // 被权限卡了则不再进行后续逻辑
            if (!isPass) {
                // A row that fails permissions gets only the permission error; its start date is
                // not filled and none of the business checks run.
                continue;
            }
            // bsed is filled here so that validateBred compares the final start date with bsled.
            setBsedDate(salaryFileDyobj);
            // 档案是否已废弃
            validateSalaryFileIsAbandon(abandonSalaryFile, importLogger, rowInfo);
            // 档案是否已提交
            validateSalaryFileIsSubmit(submitSalaryFile, importLogger, rowInfo);
            // 判断档案中存储的挂靠行政组织和计薪人员组是否与个人任职经历所在组织一致
            // 如果不一致说明存在托管行政组织，将档案中的"是托管薪资"勾选
            String orgNEmpGrpAdminOrgId = salaryFileDyobj.getString("adminorg.id");
            // Both ids are compared as strings. When setAdminOrg copied the orgteam they match and
            // the flag is left as imported. An imported admin org that differs from the
            // assignment's orgteam sets isescrowstaff.
            String personAdminOrgId = salaryFileDyobj.getString("depemp.orgteam.id");
            // person is copied from the employee, so it follows the employee that was imported or
            // filled in above.
            salaryFileDyobj.set("person", salaryFileDyobj.get("employee.person"));
            if (!SWCStringUtils.equals(personAdminOrgId, orgNEmpGrpAdminOrgId)) {
                salaryFileDyobj.set("isescrowstaff", Boolean.TRUE);
            }
            // From here on each check only adds row errors; a failing check does not stop the ones
            // after it.
            validateEmpOwner(salaryFileDyobj, importLogger, rowInfo);
            // Returns the row's own object, with identity fields copied from the stored file, when
            // the row updates an existing file; otherwise returns null.
            DynamicObject personDBFile =
                validateUniqueFields(salaryFileDyobj, rowInfo, importLogger, personFileMap, salaryFileNumberMap);
            validateSalaryCountry(salaryFileDyobj, rowInfo, importLogger, useableSalaryCalsList);
            validateBred(salaryFileDyobj, rowInfo, importLogger);

            // In the update case the returned object is put back under hsas_salaryfile; for new
            // rows and rejected updates the entry stays as assembled.
            if (personDBFile != null) {
                dyobjs.put("hsas_salaryfile", personDBFile);
            }
        }
    }

    /**
     * Loads the current employees of persons whose row has no assignment, keyed by employee id.
     * setEmpPosInfo uses it to find the employee of the primary assignment it picks. Returns an
     * empty map when the query yields nothing.
     */
    private Map<Long, DynamicObject> getEmployeeInfoMap(List<ImportRowInfo> rowInfos) {
        Set<Long> personIds = new HashSet<>(16);
        // 查询出个人档案中的所选人员信息
        for (int i = 0; i < rowInfos.size(); i++) {
            DynamicObject data = rowInfos.get(i).getEntityDyobj("hsas_salaryfile");
            DynamicObject empPosInfo = data.getDynamicObject("depemp");
            // 如果任职经历为空，记录人员id
            if (null == empPosInfo) {
                personIds.add(data.getLong("employee.person.id"));
            }
        }
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_employee");
        QFilter personQfilter = new QFilter("person.id", "in", personIds);
        BaseDataHisHelper.addHisCurrFilter(personQfilter);
        DynamicObject[] employeeDys =
            personHelper.query(SWCHisBaseDataHelper.getSelectProperties(personHelper.getEntityName()),
                new QFilter[] {personQfilter});
        Map<Long, DynamicObject> employeeMap = new HashMap<>(16);
        if (null == employeeDys || employeeDys.length < 1) {
            return employeeMap;
        }
        for (int i = 0; i < employeeDys.length; i++) {
            DynamicObject tempEmp = employeeDys[i];
            // A later record with the same id replaces an earlier one.
            employeeMap.put(tempEmp.getLong("id"), tempEmp);
        }
        return employeeMap;
    }

    /**
     * @param importPermissionEmpGroupId 权限项id
     * @return 用户有权限的计薪人员组id集合
     */
    private Set<Long> queryEmpGroupIdsByPermissionId(String importPermissionEmpGroupId) {
        long userId = RequestContext.get().getCurrUserId();
        DimValueResult dimValueResult = SWCPermissionServiceHelper.getDimValueResult(
            userId, "/UHMBBGZQ65X", "hsas_salaryfile", importPermissionEmpGroupId, "empgroup");
        Set<String> dimValueIds = dimValueResult.getDimValueIds();
        if (dimValueIds == null || dimValueIds.isEmpty()) {
            return new HashSet<>(16);
        }
        return dimValueIds.stream().map(item -> Long.valueOf(item)).collect(Collectors.toSet());
    }

    /**
     * Keeps an imported bsed. Otherwise it takes the assignment's start date, which is null when
     * the row still has no assignment.
     */
    private void setBsedDate(DynamicObject salaryFileDyobj) {
        Date date = salaryFileDyobj.getDate("bsed");
        if (date != null) {
            return;
        } else {
            Date empPosStartDate = salaryFileDyobj.getDate("depemp.startdate");
            salaryFileDyobj.set("bsed", empPosStartDate);
        }
    }

    // 补齐挂靠行政组织
    private void setAdminOrg(DynamicObject salaryFileDyobj) {
        // empposinfo.adminorgvid is read up front but used only when the admin org is empty; an
        // imported admin org leaves both adminorg and adminorgvid unchanged.
        DynamicObject adminOrgDy = salaryFileDyobj.getDynamicObject("adminorg");
        DynamicObject empAdminOrgDy = salaryFileDyobj.getDynamicObject("empposinfo.adminorgvid");
        // 如果录入的档案有挂靠行政组织，直接用
        if (!SWCObjectUtils.isEmpty(adminOrgDy)) {
            return;
        } else {
            // 如果录入的档案没有挂靠行政组织，从任职经历中拿
            DynamicObject empPosInfoAdminOrg = salaryFileDyobj.getDynamicObject("depemp.orgteam");
            // The admin org comes from the assignment's orgteam and the vid from the position-org
            // record set by setEmpPosInfo, so both stay empty when no assignment was found.
            salaryFileDyobj.set("adminorg", empPosInfoAdminOrg);
            salaryFileDyobj.set("adminorgvid", empAdminOrgDy);
        }
    }

    /**
     * Collects the numbers of loaded files whose status is B, which the caller treats as
     * submitted; a null array yields an empty set.
     */
    private Set<String> getSubmitSalaryFileByIds(DynamicObject[] salaryFileArray) {
        Set<String> numberSet = new HashSet<>(16);
        if (salaryFileArray == null) {
            return numberSet;
        }
        for (DynamicObject salaryFile : salaryFileArray) {
            if ("B".equals(salaryFile.getString("status"))) {
                numberSet.add(salaryFile.getString("number"));
            }
        }
        return numberSet;
    }

    private void validateEmpPos(DynamicObject salaryFileDyobj, PersonImportLogger importLogger, ImportRowInfo rowInfo,
        Map<Long, List<DynamicObject>> userSalaryFileMap) {
        long employeeId = salaryFileDyobj.getLong("employee.id");
        List<DynamicObject> empPosList = userSalaryFileMap.get(employeeId);
        if (empPosList == null || empPosList.isEmpty()) {
            return;
        }
        // 当前执行的这条数据的档案
        String salaryNumber = salaryFileDyobj.getString("number");
        // 按照任职经历id与档案编码的对应关系存储到map集合中，当前档案除外
        Map<Long, String> salaryFileNumberMap = new HashMap<>(16);
        for (int i = 0; i < empPosList.size(); i++) {
            DynamicObject tempSalary = empPosList.get(i);
            Long depempId = tempSalary.getLong("depemp.id");
            String tempSalaryNumber = tempSalary.getString("number");
            if (!tempSalaryNumber.equalsIgnoreCase(salaryNumber)) {
                salaryFileNumberMap.put(depempId, tempSalaryNumber);
            }
        }
        // 新提交的任职经历id如果在map集合中可以获取到，说明包含这个任职经历的档案已存在，记录错误
        Long newEmpPosId = salaryFileDyobj.getLong("depemp.id");
        String newSalaryNumber = salaryFileNumberMap.get(newEmpPosId);
        if (newSalaryNumber != null) {
            importLogger.putRowError(rowInfo.getRowIndex(), MessageFormat.format(ResManager.loadKDString(
                "该关联任职经历已用于创建薪资档案“{0}”，无法再创建。", "SalaryFileImportPlugin_17", "swc-hsas-business"), newSalaryNumber));
        }
    }

    /**
     * Skips the row when salarycalcstyle is not a DynamicObject, which includes when it is empty.
     * Otherwise it records one error if getCondition rejects the combination.
     */
    private void validateSalaryCountry(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo,
        PersonImportLogger importLogger, Map<Long, Set<Long>> useableSalaryCalsList) {
        Object salaryStyleObj = salaryFileDyobj.get("salarycalcstyle");
        if (!(salaryStyleObj instanceof DynamicObject)) {
            return;
        }
        DynamicObject salaryStyle = (DynamicObject)salaryStyleObj;
        boolean condition = getCondition(salaryStyle, useableSalaryCalsList, salaryFileDyobj);
        if (!condition) {
            importLogger.putRowError(rowInfo.getRowIndex(), ResManager.loadKDString(
                "算发薪方式的“使用组织”、“国家/地区”与档案不一致，请重新填写。", "SalaryFileImportPlugin_19", "swc-hsas-business"));
        }

    }

    /**
     * Applies the rules in order. A style whose countrytype is '0' requires payrollregion to equal
     * its country. Then ctrlstrategy '5' passes outright, and any other strategy requires org.id
     * to be in the style's usable set. Example: style country 500 and row region 500 pass the
     * first rule; with ctrlstrategy '1' and a usable set {10, 11}, org 12 fails.
     */
    private boolean getCondition(DynamicObject salaryStyle, Map<Long, Set<Long>> useableSalaryCalsList,
        DynamicObject dynamicObject) {
        if (salaryStyle == null) {
            return true;
        } else {

            // When payrollregion.id is 0, the first rule fails under countrytype '0' for a style
            // that has a country.
            long payRollRegionId = dynamicObject.getLong("payrollregion.id");
            long key = dynamicObject.getLong("salarycalcstyle.id");
            String countryType = salaryStyle.getString("countrytype");
            long countryId = salaryStyle.getLong("country.id");
            long orgId = dynamicObject.getLong("org.id");
            // Null when no usable-org data came back for this style id; that fails the last rule
            // unless the strategy is '5'.
            Set<Long> useableSalarySet = useableSalaryCalsList.get(key);
            // 情况1：当[国家/地区类型]为[国家]时，所填写的[算发薪管理属地]必须等于数据库里该算发薪方式的[国家]
            if (payRollRegionId != countryId && "0".equals(countryType)) {
                return false;
            }
            String controlStrategy = salaryStyle.getString("ctrlstrategy");
            // 情况2：管控策略为[所有组织]时直接通过
            if ("5".equals(controlStrategy)) {
                return true;
            // 情况3：其他管控策略下，算发薪管理组织必须在该算发薪方式的可用组织中
            } else if (useableSalarySet == null || !useableSalarySet.contains(orgId)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Gathers the distinct non-zero org and style ids of all rows and makes one SalaryFileHelper
     * call. getCondition reads the result by style id and tests the row's org id in that set. Null
     * or empty input returns an empty map without the call.
     */
    private Map<Long, Set<Long>> getUseableSalaryCalsList(List<ImportRowInfo> rowInfos) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (rowInfos == null || rowInfos.size() < 1) {
            return result;
        }
        // 收集导入数据中的算发薪管理组织和算发薪方式
        Set<Long> orgSet = new HashSet<>(16);
        Set<Long> styleSet = new HashSet<>(16);
        for (int i = 0; i < rowInfos.size(); i++) {
            DynamicObject salaryFile = (DynamicObject)rowInfos.get(i).getDyobjs().get("hsas_salaryfile");
            if (salaryFile == null) {
                continue;
            }
            long orgId = salaryFile.getLong("org.id");
            if (orgId != 0) {
                orgSet.add(orgId);
            }
            long styleId = salaryFile.getLong("salarycalcstyle.id");
            if (styleId != 0) {
                styleSet.add(styleId);
            }
        }

        return SalaryFileHelper.getUseableSalaryCalsList(orgSet, styleSet);
    }

    /**
     * Checks that the assignment belongs to the row's employee, and skips the check when either id
     * is 0. Example: depemp.employee.id 31 against employee.id 32 records the error.
     */
    private void validateEmpOwner(DynamicObject salaryFileDyobj, PersonImportLogger importLogger, ImportRowInfo rowInfo) {
        long empPersonId = salaryFileDyobj.getLong("depemp.employee.id");
        long salaryFileEmployeeId = salaryFileDyobj.getLong("employee.id");
        // 任职经历的计薪人员或档案的计薪人员为空时不校验
        if (empPersonId == 0 || salaryFileEmployeeId == 0) {
            return;
        }
        if (empPersonId != salaryFileEmployeeId) {
            logger.info("所填写的计薪人员不存在该任职经历，请重新填写。empPersonId={},salaryFileEmployeeId={}", empPersonId, salaryFileEmployeeId);
            importLogger.putRowError(rowInfo.getRowIndex(), ResManager.loadKDString("所填写的计薪人员不存在该关联任职经历，请重新填写。",
                "SalaryFileImportPlugin_12", "swc-hsas-business"));
        }
    }

    // 按计薪人员分组查询未废弃的薪资档案
    private Map<Long, List<DynamicObject>> getUserSalaryFileMap(List<ImportRowInfo> rowInfos) {
        Set<Long> personIds = getSalaryPersonIds(rowInfos);
        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("employee.id", "in", personIds);
        BaseDataHisHelper.addHisVerFilter(personFilter);
        QFilter satusFilter = new QFilter("salaryfile.status", "!=", "E");
        QFilter notAbandonFilter = new QFilter("datastatus", "!=", "-2");
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile");
        DynamicObject[] salaryFileArray =
            salaryFileDataServiceHelper.query(selectProperties,
                new QFilter[] {personFilter, notAbandonFilter, satusFilter});
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (rowInfos == null || salaryFileArray.length < 1) {
            return result;
        }
        for (int i = 0; i < salaryFileArray.length; i++) {
            DynamicObject tempData = salaryFileArray[i];
            long employeeId = tempData.getLong("employee.id");
            List<DynamicObject> list = result.get(employeeId);
            if (null == list) {
                list = new ArrayList<>();
                result.put(employeeId, list);
            }
            list.add(tempData);
        }
        return result;
    }

    /**
     * With an imported assignment, only empposinfo is looked up by its id. Without one, the
     * person's primary assignment from depempInfoMap is used, and employee and empposinfo are set
     * from it. If the person has none, an error is recorded and the row is left unchanged.
     */
    private void setEmpPosInfo(Map<Long, DynamicObject> depempInfoMap, Map<Long, DynamicObject> empPosInfoMap,
        Map<Long, DynamicObject> employeeInfoMap, PersonImportLogger importLogger, ImportRowInfo rowInfo) {
        DynamicObject salaryFileDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        DynamicObject depemp = salaryFileDyobj.getDynamicObject("depemp");
        if (depemp != null) {
            salaryFileDyobj.set("empposinfo", empPosInfoMap.get(salaryFileDyobj.get("depemp.id")));
            return;
        }
        // The person is reached through the imported employee; this is the same key
        // getDepempInfoMap used.
        Long personId = salaryFileDyobj.getLong("employee.person.id");
        DynamicObject depempDB = depempInfoMap.get(personId);
        if (null == depempDB) {
            // 所填写的计薪人员不存在主要岗位。
            importLogger.putRowError(rowInfo.getRowIndex(),
                ResManager.loadKDString("所填写的计薪人员不存在主要岗位。", "SalaryFileImportPlugin_9", "swc-hsas-business"));
            return;
        }
        salaryFileDyobj.set("depemp", depempDB);
        // employee is replaced by the record keyed by the assignment's employee id; if
        // employeeInfoMap lacks that id, the field becomes null.
        salaryFileDyobj.set("employee", employeeInfoMap.get(depempDB.get("employee.id")));
        // Read after depemp is set, so the id is that of the assignment just chosen.
        salaryFileDyobj.set("empposinfo", empPosInfoMap.get(salaryFileDyobj.get("depemp.id")));
    }

    /**
     * Only rows with a number are checked. The set holds the numbers of stored files with status
     * E. querySalaryFile excludes such files, so a row reusing one of these numbers is otherwise
     * handled as a new file and gets its error here.
     */
    private void validateSalaryFileIsAbandon(Set<String> abandonSalaryFile, PersonImportLogger importLogger,
        ImportRowInfo rowInfo) {
        DynamicObject entityDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        String number = entityDyobj.getString("number");
        if (SWCStringUtils.isEmpty(number)) {
            return;
        }
        if (abandonSalaryFile.contains(number)) {
            // 该档案已废弃，无法导入。
            importLogger.putRowError(rowInfo.getRowIndex(), ResManager.loadKDString("该档案已废弃，无法导入。",
                "SalaryFileImportPlugin_8", "swc-hsas-business"));
        }
    }

    /**
     * Same pattern as the abandon check, against the numbers of loaded files with status B; the
     * row still goes through the update path in validateUniqueFields.
     */
    private void validateSalaryFileIsSubmit(Set<String> submitSalaryFile, PersonImportLogger importLogger,
        ImportRowInfo rowInfo) {
        DynamicObject entityDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        String number = entityDyobj.getString("number");
        if (SWCStringUtils.isEmpty(number)) {
            return;
        }
        if (submitSalaryFile.contains(number)) {
            // 该档案已提交，不能修改。
            importLogger.putRowError(rowInfo.getRowIndex(),
                ResManager.loadKDString("该档案已提交，不能修改。", "SalaryFileImportPlugin_16", "swc-hsas-business"));
        }
    }

    /**
     * Queries by the numbers of all rows, empty ones included, for files with status E and returns
     * their numbers. Unlike querySalaryFile, it adds no history filter.
     */
    private Set<String> getAbandonSalaryFileByIds(List<ImportRowInfo> rowInfos) {
        Set<String> numberSet = new HashSet<>(16);
        for (ImportRowInfo rowInfo : rowInfos) {
            DynamicObject salaryFileObj = rowInfo.getEntityDyobj("hsas_salaryfile");
            String tempNumber = salaryFileObj.getString("number");
            numberSet.add(tempNumber);
        }
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        QFilter abandonFilter = new QFilter("status", "=", "E");
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] query = salaryFileOrm.query(new QFilter[] {numberFilter, abandonFilter});
        Set<String> resultSet = new HashSet<>(16);
        if (query == null || query.length < 1) {
            return resultSet;
        }
        for (int i = 0; i < query.length; i++) {
            DynamicObject dynamicObject = query[i];
            resultSet.add(dynamicObject.getString("number"));
        }
        return resultSet;
    }

    /**
     * Covers the persons of every row, not only those without an assignment, because setEmpPosInfo
     * needs empposinfo in both branches. Records are keyed by depemp.id; if several share one id,
     * the last one returned wins.
     */
    private Map<Long, DynamicObject> getEmpPosInfoMap(List<ImportRowInfo> rowInfos) {
        Set<Long> personIds = new HashSet<>(16);
        // 收集所有导入行的人员id
        for (int i = 0; i < rowInfos.size(); i++) {
            DynamicObject data = rowInfos.get(i).getEntityDyobj("hsas_salaryfile");
            personIds.add(data.getLong("employee.person.id"));
        }
        SWCDataServiceHelper empPosOrgOrm = new SWCDataServiceHelper("hsas_empposorgrelhr");
        QFilter employeeQfilter = new QFilter("employee.person", "in", personIds);
        BaseDataHisHelper.addHisCurrFilter(employeeQfilter);
        employeeQfilter.and("datastatus", "!=", "-1");
        DynamicObject[] empPosOrgs = empPosOrgOrm
            .query(SWCHisBaseDataHelper.getSelectProperties(empPosOrgOrm.getEntityName()),
                new QFilter[] {employeeQfilter});
        Map<Long, DynamicObject> empMap = new HashMap<>(16);
        if (null == empPosOrgs || empPosOrgs.length < 1) {
            return empMap;
        }
        for (int i = 0; i < empPosOrgs.length; i++) {
            DynamicObject tempEmp = empPosOrgs[i];
            long depempId = tempEmp.getLong("depemp.id");
            empMap.put(depempId, tempEmp);
        }
        return empMap;
    }

    private Map<Long, DynamicObject> getDepempInfoMap(List<ImportRowInfo> rowInfos) {
        Set<Long> personIds = new HashSet<>(16);
        // 过滤出任职经历为空的人的信息
        for (int i = 0; i < rowInfos.size(); i++) {
            DynamicObject data = rowInfos.get(i).getEntityDyobj("hsas_salaryfile");
            DynamicObject empPosInfo = data.getDynamicObject("depemp");
            if (null == empPosInfo) {
                personIds.add(data.getLong("employee.person.id"));
            }
        }
        SWCDataServiceHelper empPosOrgOrm = new SWCDataServiceHelper("hsas_depemp");
        QFilter employeeQfilter = new QFilter("employee.person", "in", personIds);
        // Only primary assignments are candidates when an assignment has to be filled in.
        employeeQfilter.and("isprimary", "=", true);
        BaseDataHisHelper.addHisCurrFilter(employeeQfilter);
        employeeQfilter.and("datastatus", "!=", "-1");
        // Sorting by person first, then enddate desc, startdate desc, createtime desc, lets the
        // loop below keep the first record per person, which is the one ending latest. employee.id
        // is selected because setEmpPosInfo looks up the employee by it.
        DynamicObject[] empPosOrgs = empPosOrgOrm.query(
            "employee.id, employee.person.id, employee.person.personindexid, orgteam.name, dutyworkroles.name, "
                + "otclassify.number, cmpemp.number,isprimary, postype.name, startdate, enddate, sysenddate, assignno, laborrelrecord",
            new QFilter[] {employeeQfilter}, "employee.person.id, enddate desc, startdate desc, createtime desc");
        Map<Long, DynamicObject> empMap = new HashMap<>(16);
        if (null == empPosOrgs || empPosOrgs.length < 1) {
            return empMap;
        }
        for (int i = 0; i < empPosOrgs.length; i++) {
            DynamicObject tempEmp = empPosOrgs[i];
            long personId = tempEmp.getLong("employee.person.id");
            // containsKey keeps the first, highest-ranked record; later records for the same
            // person are ignored. Example: of two primary records for one person, the one with the
            // later end date is kept.
            if (!empMap.containsKey(personId)) {
                empMap.put(personId, tempEmp);
            }
        }
        return empMap;
    }

    /**
     * Maps each number to its stored file; with duplicate numbers the last one in the array wins.
     * validateUniqueFields uses this map to tell an update from a new file.
     */
    private Map<String, DynamicObject> getSalaryFileNumberMap(DynamicObject[] salaryFileArray) {
        Map<String, DynamicObject> salaryFileNumberMap = new HashMap<>(16);
        for (DynamicObject dy : salaryFileArray) {
            salaryFileNumberMap.put(dy.getString("number"), dy);
        }
        return salaryFileNumberMap;
    }

    /**
     * Loads the stored files whose numbers appear in the import, excluding status E, with the
     * history current-version filter on the number condition. validateUniqueFields later copies
     * id, boid, status, creator and createtime from these objects.
     */
    private DynamicObject[] querySalaryFile(List<ImportRowInfo> rowInfos) {
        Set<String> numberSet = new HashSet<>(16);
        for (ImportRowInfo rowInfo : rowInfos) {
            DynamicObject salaryFileObj = rowInfo.getEntityDyobj("hsas_salaryfile");
            String tempNumber = salaryFileObj.getString("number");
            numberSet.add(tempNumber);
        }
        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("number", "in", numberSet);
        QFilter notAbandonFilter = new QFilter("status", "!=", "E");
        BaseDataHisHelper.addHisCurrFilter(personFilter);
        DynamicObject[] salaryFileArray =
            salaryFileDataServiceHelper.loadDynamicObjectArray(new QFilter[] {personFilter, notAbandonFilter});
        logger.info("querySalaryFile, salaryFileDataServiceHelper.loadDynamicObjectArray...{}", numberSet.toString());
        return salaryFileArray;
    }

    // 将现有的档案根据计薪人员、算发薪管理组织、薪资核算组、发薪管理属地进行分组
    private Map<String, List<DynamicObject>> getSalaryFileKeyMap(DynamicObject[] salaryFileArray) {
        // Groups the loaded files by getUniqueFieldsKey. Only files whose numbers appear among the
        // imported rows are present, since the array comes from querySalaryFile.
        Map<String, List<DynamicObject>> personFileMap = new HashMap<>(16);
        String key = null;
        List<DynamicObject> files = null;
        for (DynamicObject dy : salaryFileArray) {
            // 获取档案的唯一个key
            key = getUniqueFieldsKey(dy);
            files = personFileMap.get(key);
            if (files == null) {
                files = new ArrayList<>(10);
                personFileMap.put(key, files);
            }
            // 将同key的档案添加到一个list集合中
            files.add(dy);
        }
        return personFileMap;
    }

    // 收集导入数据中的计薪人员id
    private Set<Long> getSalaryPersonIds(List<ImportRowInfo> rowInfos) {
        // Rows without data or without a salary-file object are skipped; the value collected is
        // employee.id.
        Set<Long> personIds = new HashSet<>(16);
        Map<String, DynamicObject> dyobjs = null;
        DynamicObject salaryFileDyobj = null;
        Long personId = null;
        for (ImportRowInfo rowInfo : rowInfos) {
            dyobjs = rowInfo.getDyobjs();
            if (dyobjs == null) {
                continue;
            }
            salaryFileDyobj = dyobjs.get("hsas_salaryfile");
            if (salaryFileDyobj == null) {
                continue;
            }
            personId = salaryFileDyobj.getLong("employee.id");
            personIds.add(personId);
        }
        return personIds;
    }

    /**
     * Builds person_org_payrollgroup_payrollregion from the nested ids. Example: person 101, org
     * 202, payroll group 303 and region 404 give '101_202_303_404'. The person is taken through
     * employee.person, so two employees of one person with the same other fields share a key.
     */
    private String getUniqueFieldsKey(DynamicObject salaryFileDyobj) {
        String personId = salaryFileDyobj.getString("employee.person.id");
        String orgId = salaryFileDyobj.getString("org.id");
        String payRollGroupId = salaryFileDyobj.getString("payrollgroup.id");
        String payRollRegionId = salaryFileDyobj.getString("payrollregion.id");
        StringBuilder sb = new StringBuilder();
        sb.append(personId).append(UNDER_LINE).append(orgId).append(UNDER_LINE).append(payRollGroupId)
            .append(UNDER_LINE).append(payRollRegionId);
        return String.valueOf(sb);
    }

    /**
     * 导入权限校验
     */
    private boolean validatePerm(HasPermOrgResult hasPermOrgResult, Map<String, Set<Long>> permissionMap,
        DynamicObject salaryFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        Set<Long> importPermissionOrgIds = permissionMap.get("adminOrg");
        Set<Long> importPermissionEmpGroupIds = permissionMap.get("empGroup");
        Set<Long> payRollGroupIdsByPermissionId = permissionMap.get("payRollGroup");
        Set<Long> countrySetByPermItem = permissionMap.get("country");
        // Each set bit marks a failed dimension. Example: an admin org and a payroll group both
        // outside their permitted sets give 0b1010 = 10, decoded to [1, 3], so the message names
        // the admin org, then the payroll group.
        int permValue = getPermValue(hasPermOrgResult, importPermissionOrgIds, importPermissionEmpGroupIds,
            payRollGroupIdsByPermissionId, countrySetByPermItem, salaryFileDyobj);
        List<Integer> perm = ImportPermHelper.returnNoPerm(permValue);
        // The localized template has one %s, filled with the joined names; formatting uses
        // Locale.ROOT.
        if (!perm.isEmpty()) {
            // 您没有%s的权限，不能导入档案，请联系管理员
            String noPermTips = String.format(Locale.ROOT, ResManager.loadKDString("您没有%s的权限,不能导入档案,请联系管理员",
                "SalaryFileImportPlugin_1", "swc-hsas-business"), ImportPermHelper.getPlaceHolderTips(perm));
            importLogger.putRowError(rowInfo.getRowIndex(), noPermTips);
        }
        // True only when no bit was set; afterAssembleData then goes on with the remaining checks.
        return perm.isEmpty();
    }

    /**
     * Runs all six checks independently and ORs in one flag per failure, so several missing
     * permissions can be reported together. The admin-org set serves two checks: the file's admin
     * org and the assignment's org.
     */
    private int getPermValue(HasPermOrgResult hasPermOrgResult, Set<Long> importPermissionOrgIds,
        Set<Long> importPermissionEmpGroupIds, Set<Long> payRollGroupIdsByPermissionId,
        Set<Long> countryPermissionId, DynamicObject salaryFileDyobj) {
        int defaultPermValue = 0;
        // 薪酬权限中的行政组织校验
        if (!hasOrgPermission(importPermissionOrgIds, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.ADMIN_ORG_PERM;
        }
        // 业务单元组织权限校验
        if (!hasBosOrgPermission(hasPermOrgResult, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.ORG_PERM;
        }

        if (!hasEmpGroupPermission(importPermissionEmpGroupIds, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.EMP_GROUP_PERM;
        }

        if (!hasPayRollGroupPermission(payRollGroupIdsByPermissionId, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.PAY_PROLL_GROUP;
        }

        if (!hasEmpPosInfoPermission(importPermissionOrgIds, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.EMP_POS_INFO;
        }
        if (!hasPayRollRegionPermission(countryPermissionId, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.PAY_PROLL_REGION;
        }
        return defaultPermValue;
    }

    /**
     * 发薪属地权限校验
     * 
     * @param countryPermissionId 权限中的国家地区集合
     * @param salaryFileDyobj 导入的数据
     */
    private boolean hasPayRollRegionPermission(Set<Long> countryPermissionId, DynamicObject salaryFileDyobj) {
        // A null set means no restriction and passes. An empty region (id 0) is not checked.
        // Otherwise the region id must be in the permitted country set.
        if (countryPermissionId == null) {
            return true;
        }
        Long payrollregionId = salaryFileDyobj.getLong("payrollregion.id");
        // 发薪管理属地为空，不校验
        if (payrollregionId == null || payrollregionId.longValue() == 0) {
            return true;
        }
        return countryPermissionId.contains(payrollregionId);
    }

    /**
     * 任职经历的权限字段可能是行政组织，也可能是行政组织vid
     */
    private boolean hasEmpPosInfoPermission(Set<Long> importPermissionOrgIds, DynamicObject salaryFileDyobj) {
        // A null set passes. The id compared is chosen to match the kind of id held in the
        // permission set: the position-org record's adminorgvid when the property key is
        // 'adminorgvid', otherwise the assignment's orgteam. An id of 0 passes.
        if (importPermissionOrgIds == null) {
            return true;
        }
        String propName = "depemp.orgteam.id";
        String propKey = SalaryFilePermissionHelper.getAdminorgPermPropKey();
        if ("adminorgvid".equals(propKey)) {
            propName = "empposinfo.adminorgvid.id";
        }
        Long orgteamId = salaryFileDyobj.getLong(propName);
        if (orgteamId == null || orgteamId.longValue() == 0) {
            return true;
        }
        return importPermissionOrgIds.contains(orgteamId);
    }

    /**
     * 根据导入权限基于薪酬设置中的参数进行权限校验
     * 
     * @param importPermissionOrgIds 有权限的行政组织id集合
     * @param salaryFileDyobj 导入的数据
     */
    private boolean hasOrgPermission(Set<Long> importPermissionOrgIds, DynamicObject salaryFileDyobj) {
        // Reads the file's own admin org under the configured property key, so the key
        // 'adminorgvid' reads adminorgvid.id, which setAdminOrg may have filled. A null set or an
        // id of 0 passes.
        if (importPermissionOrgIds == null) {
            return true;
        }
        String propKey = SalaryFilePermissionHelper.getAdminorgPermPropKey();
        Long adminOrgId = salaryFileDyobj.getLong(propKey + ".id");
        if (adminOrgId == null || adminOrgId.longValue() == 0) {
            return true;
        }
        return importPermissionOrgIds.contains(adminOrgId);

    }

    /**
     * 根据业务单元权限校验算发薪管理组织
     * 
     * @param hasPermOrgResult 有权限的组织结果
     * @param salaryFileDyobj 导入的数据
     */
    private boolean hasBosOrgPermission(HasPermOrgResult hasPermOrgResult, DynamicObject salaryFileDyobj) {
        // Checks the file's org.id against the permitted business-unit ids from getHasPermOrgs; a
        // null result or an empty org passes.
        if (hasPermOrgResult == null) {
            return true;
        }
        List<Long> bosPermOrgIds = hasPermOrgResult.getHasPermOrgs();
        Long orgId = salaryFileDyobj.getLong("org.id");
        if (orgId == null || orgId.longValue() == 0) {
            return true;
        }
        return bosPermOrgIds.contains(orgId);
    }

    /**
     * A null set or an empgroup id of 0 passes; otherwise the id must be in the permitted set.
     */
    private boolean hasEmpGroupPermission(Set<Long> importPermissionEmpGroupIds, DynamicObject salaryFileDyobj) {
        if (importPermissionEmpGroupIds == null) {
            return true;
        }
        Long empGroupId = salaryFileDyobj.getLong("empgroup.id");
        if (empGroupId == null || empGroupId.longValue() == 0) {
            return true;
        }
        return importPermissionEmpGroupIds.contains(empGroupId);
    }

    /**
     * 薪资核算组权限校验
     * 
     * @param importPermissionPayRollGroupIds 权限中的薪资核算组
     * @param salaryFileDyobj 导入的数据
     */
    private boolean hasPayRollGroupPermission(Set<Long> importPermissionPayRollGroupIds,
        DynamicObject salaryFileDyobj) {
        // Same rule for payrollgroup.id: a null set or an id of 0 passes, otherwise the id must be
        // in the set.
        if (importPermissionPayRollGroupIds == null) {
            return true;
        }
        Long payrollgroupId = salaryFileDyobj.getLong("payrollgroup.id");
        // 薪资核算组为空，不校验
        if (payrollgroupId == null || payrollgroupId.longValue() == 0) {
            return true;
        }
        return importPermissionPayRollGroupIds.contains(payrollgroupId);
    }

    /**
     * Runs after setBsedDate, so bsed may be the assignment's start date. Rows without a number,
     * or missing either date, are not checked. The error is recorded when
     * SWCDateTimeUtils.dayBefore(bsed, bsled) returns false.
     */
    private void validateBred(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        Date bsed = salaryFileDyobj.getDate("bsed");
        Date bsled = salaryFileDyobj.getDate("bsled");
        String number = salaryFileDyobj.getString("number");
        if (SWCStringUtils.isEmpty(number) || bsed == null || bsled == null) {
            return;
        }
        if (!SWCDateTimeUtils.dayBefore(bsed, bsled)) {
            // 生效日期必须早于失效日期。
            importLogger.putRowError(rowInfo.getRowIndex(), String.format(Locale.ROOT,
                ResManager.loadKDString("生效日期必须早于失效日期。", "SalaryFileImportPlugin_4", "swc-hsas-business"), number));
        }
    }

    /**
     * 校验数据的唯一行
     * 
     * @param salaryFileDyobj 档案数据
     * @param rowInfo 当前行导入的的信息
     * @param personFileMap 存储档案的 key = 计薪人员_算发薪管理组织_薪资核算组_发薪管理属地 , Value = 该key组合的 档案集合
     * @param salaryFileNumberMap 存储原始档案根据档案编码分类的集合
     */
    private DynamicObject validateUniqueFields(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo,
        PersonImportLogger importLogger, Map<String, List<DynamicObject>> personFileMap,
        Map<String, DynamicObject> salaryFileNumberMap) {
        // Decides between update and insert by the row's number. A stored file with that number is
        // updated only if its key equals the row's key and addtaxfilecheckbox is off; a key change
        // or a ticked checkbox gives an error and null. With no stored file, an existing file with
        // the same key counts as a duplicate and gets an error.
        String number = salaryFileDyobj.getString("number");
        DynamicObject personDBFile = salaryFileNumberMap.get(number);
        if (personDBFile != null) {
            // 校验同一个档案的组合是否发生变化，如果发生变化则无法更新
            String dbUniquekey = getUniqueFieldsKey(personDBFile);
            String excelUniquekey = getUniqueFieldsKey(salaryFileDyobj);
            // Example: a stored key '101_202_303_404' against an imported '101_202_303_405'
            // (region changed) is rejected as a change to a fixed field.
            boolean isEqual = dbUniquekey.equals(excelUniquekey);
            if (isEqual) {
                boolean addtaxfile = salaryFileDyobj.getBoolean("addtaxfilecheckbox");
                if (addtaxfile) {
                    // 更新已有薪资档案数据时，不可同时更新人员个税档案数据。
                    importLogger.putRowError(rowInfo.getRowIndex(),
                        String.format(Locale.ROOT, ResManager.loadKDString("更新已有薪资档案数据时，不可同时更新人员个税档案数据。",
                            "SalaryFileImportPlugin_7", "swc-hsas-business"), number));
                    return null;
                } else {
                    // 更新时由于该字段是只读，需要数据库数据覆盖导入数据否则会报空
                    salaryFileDyobj.set("id", personDBFile.get("id"));
                    // With id and boid taken from the stored record, the returned object refers to
                    // that existing record, so saving it updates that file instead of adding a new
                    // one.
                    salaryFileDyobj.set("boid", personDBFile.get("boid"));
                    salaryFileDyobj.set("status", personDBFile.get("status"));
                    salaryFileDyobj.set("creator", personDBFile.get("creator"));
                    salaryFileDyobj.set("createtime", personDBFile.get("createtime"));
                    // 档案编码存在则以更新操作覆盖原数据
                    return salaryFileDyobj;
                }
            } else {
                // 薪资档案的“计薪人员”、“算发薪管理组织”、“发薪管理属地”、“薪资核算组”字段不能修改。
                importLogger.putRowError(rowInfo.getRowIndex(),
                    ResManager.loadKDString("薪资档案的“计薪人员”、“算发薪管理组织”、“发薪管理属地”、“薪资核算组”字段不能修改。",
                        "SalaryFileImportPlugin_6", "swc-hsas-business"));
            }
        }
        // After a rejected key change personDBFile is non-null, so the duplicate check below is
        // skipped and the row gets only one error.
        String excelUniquekey = getUniqueFieldsKey(salaryFileDyobj);
        List<DynamicObject> personFiles = personFileMap.get(excelUniquekey);
        // 新增档案时与已有档案的唯一字段组合冲突
        if (personDBFile == null && personFiles != null && personFiles.size() >= 1) {
            // 已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增
            importLogger.putRowError(rowInfo.getRowIndex(),
                String.format(Locale.ROOT, getConflictShowMessage(excelUniquekey), number));
        }
        // null tells afterAssembleData to keep the row's object as assembled.
        return null;
    }

    private void dealPersonNumberRepeatUse(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo,
        DynamicObject personDBFile) {
        JSONObject jsonData = (JSONObject)rowInfo.getData().get("hsas_salaryfile");
        // 任职经历编码默认带出 如果 Json数据含有这个字段 则不动，不含有则用数据库的数据
        boolean isHasDepEmp = jsonData.containsKey("depemp");
        // 员工代码对应的id可能会有不一致的情况，此时以数据库档案中的计薪人员为准
        boolean employeeNumberIsEqual = salaryFileDyobj.getString("employee.empnumber")
            .equals(personDBFile.getString("employee.empnumber"));
        boolean employeeIdIsEqual = salaryFileDyobj.getLong("employee.id") == personDBFile.getLong("employee.id");
        if (employeeNumberIsEqual && !employeeIdIsEqual) {
            salaryFileDyobj.set("employee", personDBFile.get("employee"));
            if (!isHasDepEmp) {
                SWCDataServiceHelper depempServiceHelper = new SWCDataServiceHelper("hsas_depemp");
                // 根据员工id查员工和人员的关联关系
                QFilter employeeFilter = new QFilter("employee.id", "=", salaryFileDyobj.get("employee.id"));
                QFilter notAbandonFilter = new QFilter("iscurrentversion", "!=", "-1");
                BaseDataHisHelper.addHisCurrFilter(employeeFilter);
                DynamicObject[] depempArray =
                    depempServiceHelper.query(SWCHisBaseDataHelper.getSelectProperties(depempServiceHelper.getEntityName()),
                        new QFilter[] {employeeFilter, notAbandonFilter},
                        "enddate desc, startdate desc, createtime desc");
                if (!SWCArrayUtils.isEmpty(depempArray)) {
                    salaryFileDyobj.set("depemp", depempArray[0]);
                } else {
                    salaryFileDyobj.set("depemp", null);
                }
            }
        }
    }

    private String getConflictShowMessage(String excelUniquekey) {
        // 已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。
        return ResManager.loadKDString("已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。",
            "SalaryFileImportPlugin_10", "swc-hsas-business");
    }

    /**
     * 校验映射的基础资料，认定是否停用
     *
     * @param dp 字段属性
     * @param dyobj salaryFile
     * @param basedataDyObj 导入映射到的基础资料
     * @param rowIndex 行号
     * @param importLogger 日志
     * @return 是否解析
     */
    @Override
    public boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj,
        DynamicObject basedataDyObj, int rowIndex, PersonImportLogger importLogger) {
        // Handles only adminorg. The mapped base data is set on the row when its enable value is
        // '1'; otherwise an error naming the field's display name is recorded and the field stays
        // unset. Returns true for adminorg in both cases, and false, with no change to dyobj, for
        // any other field.
        String fieldId = dp.getName();
        boolean isBreak = false;
        switch (fieldId) {
            case "adminorg":
                isBreak = true;
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")) {
                    dyobj.set(fieldId, basedataDyObj);
                } else {
                    // 基础资料(%s)业务状态不等于“已启用”。
                    importLogger.putRowError(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("基础资料(%s)业务状态不等于“已启用”。", "PersonImportPlugin_2", "swc-hsas-business"),
                        dp.getDisplayName()));
                }
                break;
            default:
                break;
        }
        return isBreak;
    }
}
