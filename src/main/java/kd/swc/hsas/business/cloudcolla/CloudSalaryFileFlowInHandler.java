/*
 * Decides how a salary file that arrives through hybrid cloud collaboration is saved for a
 * position taken on by the employee. AssembleData reads the position, employee and person records
 * already gathered in assembleSaveData, along with effectTime from commonParams and the main-role
 * flag from ruleEngineData. It uses them to find an existing salary file and pick a save type:
 * confirm change against an existing file, update only the pay start and end dates, or create a
 * new file. It then fills common values, validates, appends the salary file to assembleSaveData
 * under its entity name, and returns one entry keyed by the file's hash code. The handler is a
 * lazily created singleton.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;

/**
 * 混合云流向处理器
 */
public class CloudSalaryFileFlowInHandler implements ICloudCollaSalaryFileHandler {

    private static final Log LOGGER = LogFactory.getLog(CloudSalaryFileFlowInHandler.class);

    /**
     * Private so that the only instance comes from getInstance.
     */
    private CloudSalaryFileFlowInHandler() {
    }

    /**
     * The JVM initializes this holder only on the first getInstance call, so INSTANCE is built
     * once and lazily, with no explicit locking.
     */
    private static class Load {
        private static final CloudSalaryFileFlowInHandler INSTANCE = new CloudSalaryFileFlowInHandler();
    }

    public static CloudSalaryFileFlowInHandler getInstance() {
        return Load.INSTANCE;
    }


    @Override
    public Map<Integer, CollaSalaryFileDataEntity> AssembleData(DynamicObject salaryFile,
                                                                Map<String, Object> fieldRuleResult,
                                                                Map<String, List<DynamicObject>> fieldMapResult,
                                                                Map<String, List<DynamicObject>> assembleSaveData,
                                                                Map<String, Object> commonParams,
                                                                Map<String, Object> ruleEngineData) {
        // Returns null when assembleSaveData has no hsas_depemp, hsas_employee or hsas_personhr
        // record. Throws KDBizException when a matching salary file is not audited.
        // fieldRuleResult and fieldMapResult are not read here, and assembleSaveData is changed in
        // place.
        LOGGER.info("[colla] CloudSalaryFileFlowInHandler begin");
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        Optional<DynamicObject> depEmpOp = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        //可能没有hsas_depemp数据
        if (!depEmpOp.isPresent()) {
            LOGGER.info("[colla] 0. CloudSalaryFileFlowInHandler: depEmp == null");
            return null;
        }
        DynamicObject depEmp = depEmpOp.get();
        Long depEmpId = depEmp.getLong("id");
        // effectTime must be a Date in commonParams, because the position-based lookup below
        // depends on it.
        Date effectTime = (Date) commonParams.get("effectTime");
        // The incoming file's payroll group is compared with the existing file's group below.
        Long ruleEnginePayRollGroupId = salaryFile.getLong("payrollgroup.id");
        // May be null, and both checks treat null the same as false.
        Boolean ruleEngineIsMainWorkRole = helper.getRuleEngineIsMainWorkRole(ruleEngineData);
        salaryFile.getDate("bsed");
        Optional<DynamicObject> employeeOp = helper.getCurrentEntity(assembleSaveData, "hsas_employee");
        Optional<DynamicObject> personOp = helper.getCurrentEntity(assembleSaveData, "hsas_personhr");
        if (!employeeOp.isPresent() || !personOp.isPresent()) {
            LOGGER.info("[colla] 0. CloudSalaryFileFlowInHandler: employee == null || person == null");
            return null;
        }
        DynamicObject employee = employeeOp.get();
        Long employeeId = employee.getLong("id");
        DynamicObject person = personOp.get();
        // The person id, not the employee id, drives the payroll-group lookups in the
        // no-existing-file path.
        Long personId = person.getLong("id");
        Map<Integer, CollaSalaryFileDataEntity> result = new HashMap<>(16);
        //根据任职获取有没有对应的薪资档案
        DynamicObject existSalaryFile = helper.getSalaryFileByDepEmpAndDate(depEmpId, effectTime);
        CollaSalaryFileDataEntity dataEntity = new CollaSalaryFileDataEntity();
        if (existSalaryFile != null) {
            LOGGER.info("[colla] 1. CloudSalaryFileFlowInHandler: employeeId ={}, condition: existSalaryFile != null", employeeId);
            dataEntity.setExistSalaryFile(existSalaryFile);
            // Any status other than "C" stops the whole collaboration with a message naming the
            // employee, position number and file number.
            if (!"C".equals(existSalaryFile.getString("status"))) {
                //状态为非“已审核”状态的薪资档案不进行协作，抛出异常提示
                throw new KDBizException(ResManager.loadKDString("{0}（{1}）：岗位({2})关联的薪资档案({3})不是已审核，请先进行审核。",
                        "CloudSalaryFileFlowInHandler_0", "swc-hsas-business",
                        employee.getString("showname"), employee.getString("empnumber"),
                        depEmp.getString("number"), existSalaryFile.getString("number")));
            }
            // The groups differ, so the data is copied onto the existing file as a confirm change,
            // and payrollgroup is then reset to the existing value. For example, incoming group
            // 200 with existing group 100 is saved with 100.
            if (!helper.isPayRollGroupEqual(existSalaryFile, ruleEnginePayRollGroupId)) {
                //薪资档案的薪酬团队变化
                salaryFile = helper.confirmCopyData(salaryFile, commonParams, existSalaryFile);
                dataEntity.setSaveType(CloudSalaryFileTypeEnum.CONFIRM_CHANGE);
                dataEntity.setExistSalaryFile(existSalaryFile);
                //薪酬团队不允许改变，沿用已有薪资档案的薪酬团队
                salaryFile.set("payrollgroup", existSalaryFile.get("payrollgroup"));
                dataEntity.setSalaryFile(salaryFile);
            } else {
                // Same group, and the rule flag says main role, so this is a confirm change
                // against the existing file.
                if (ruleEngineIsMainWorkRole != null && ruleEngineIsMainWorkRole) {
                    LOGGER.info("[colla] 2. CloudSalaryFileFlowInHandler: employeeId ={}, condition: ruleEngineIsMainWorkRole != null && ruleEngineIsMainWorkRole", employeeId);
                    //任职获取规则是主任职
                    salaryFile = helper.confirmCopyData(salaryFile, commonParams, existSalaryFile);
                    dataEntity.setSaveType(CloudSalaryFileTypeEnum.CONFIRM_CHANGE);
                    dataEntity.setExistSalaryFile(existSalaryFile);
                } else {
                    LOGGER.info("[colla] 3. CloudSalaryFileFlowInHandler: employeeId ={}, condition: else(ruleEngineIsMainWorkRole != null && ruleEngineIsMainWorkRole)", employeeId);
                    // The flag is false or null, so the existing file itself decides: if its main
                    // role is this position, this is a confirm change. Otherwise only the pay
                    // period for this position is updated, from the incoming bsed up to the max
                    // date given by SalaryFileEmpPosOrgRelHelper.
                    if (helper.isMainWorkRole(existSalaryFile, depEmpId)) {
                        LOGGER.info("[colla] 4. CloudSalaryFileFlowInHandler: employeeId ={}, condition: helper.isMainWorkRole(existSalaryFile, depEmpId)", employeeId);
                        salaryFile = helper.confirmCopyData(salaryFile, commonParams, existSalaryFile);
                        dataEntity.setSaveType(CloudSalaryFileTypeEnum.CONFIRM_CHANGE);
                        dataEntity.setExistSalaryFile(existSalaryFile);
                    } else {
                        LOGGER.info("[colla] 5. CloudSalaryFileFlowInHandler: employeeId ={}, condition: else(helper.isMainWorkRole(existSalaryFile, depEmpId))", employeeId);
                        dataEntity.setSaveType(CloudSalaryFileTypeEnum.UPDATE_PAY_START_END_DATE);
                        dataEntity.setPayStartDate(salaryFile.getDate("bsed"));
                        dataEntity.setDepEmp(depEmp);
                        dataEntity.setPayEndDate(SalaryFileEmpPosOrgRelHelper.getMaxDate());
                    }
                }
            }
        } else {
            LOGGER.info("[colla] 8. CloudSalaryFileFlowInHandler: employeeId ={}, condition: else(existSalaryFile != null)", employeeId);
            //任职获取规则是否是主任职
            if (ruleEngineIsMainWorkRole != null && ruleEngineIsMainWorkRole) {
                LOGGER.info("[colla] 9. CloudSalaryFileFlowInHandler: employeeId ={}, condition: ruleEngineIsMainWorkRole", employeeId);
                //任职获取规则是主任职，在新的任职生效日期下根据人员、薪酬团队获取有没有生效的薪资档案，如果有则走任职调配流程，如果没有则
                //走新增流程
                DynamicObject dynamicObject = helper.getSalaryFileByPayRollGroupAndEmployee(ruleEnginePayRollGroupId, personId);
                if (dynamicObject == null) {
                    // With no effective file found, an unaudited one for the same group and person
                    // blocks the save. Only when neither exists is the save type NEW.
                    DynamicObject unAuditSalaryFile = helper.getUnAuditSalaryFileByPayRollGroupAndEmployee(ruleEnginePayRollGroupId, personId);
                    if (unAuditSalaryFile != null) {
                        //状态为非“已审核”状态的薪资档案不进行协作，抛出异常提示
                        throw new KDBizException(ResManager.loadKDString("{0}（{1}）：薪资档案({2})不是已审核，请先进行审核。",
                                "CloudSalaryFileFlowInHandler_4", "swc-hsas-business",
                                employee.getString("showname"), employee.getString("empnumber"),
                                unAuditSalaryFile.getString("number")));
                    }
                    LOGGER.info("[colla] 9.1 CloudSalaryFileFlowInHandler: employeeId ={}, condition: ruleEngineIsMainWorkRole,dynamicObject == null", employeeId);
                    dataEntity.setSaveType(CloudSalaryFileTypeEnum.NEW);
                } else {
                    LOGGER.info("[colla] 9.2 CloudSalaryFileFlowInHandler: employeeId ={}, condition: ruleEngineIsMainWorkRole,dynamicObject != null", employeeId);
                    // An effective file exists, so the incoming data is confirmed as a change
                    // against it.
                    salaryFile = helper.confirmCopyData(salaryFile, commonParams, dynamicObject);
                    dataEntity.setSaveType(CloudSalaryFileTypeEnum.CONFIRM_CHANGE);
                    dataEntity.setExistSalaryFile(dynamicObject);
                }
            } else {
                LOGGER.info("[colla] 10. CloudSalaryFileFlowInHandler: employeeId ={}, condition: else(ruleEngineIsMainWorkRole)", employeeId);
                //任职获取规则不是主任职 在新的任职生效日期下根据人员+薪酬团队进行判断是否有已生效的薪资档案，如果有则是任职调配。如果没有，直接新增薪资档案。
                DynamicObject dynamicObject = helper.getSalaryFileByPayRollGroupAndEmployee(ruleEnginePayRollGroupId, personId);
                if (dynamicObject == null) {
                    dataEntity.setSaveType(CloudSalaryFileTypeEnum.NEW);
                } else {
                    Date bsed = salaryFile.getDate("bsed");
                    dataEntity.setSaveType(CloudSalaryFileTypeEnum.UPDATE_PAY_START_END_DATE);
                    dataEntity.setPayEndDate(SalaryFileEmpPosOrgRelHelper.getMaxDate());
                    dataEntity.setPayStartDate(bsed);
                    dataEntity.setDepEmp(depEmp);
                    dataEntity.setExistSalaryFile(dynamicObject);
                }
            }
        }
        // Runs on the final salaryFile, which may be the object returned by confirmCopyData rather
        // than the one passed in.
        helper.setCommonValue(salaryFile, assembleSaveData, commonParams);
        helper.validate(salaryFile, helper);
        // The list keyed by entity type name is created on first use, and the file is appended so
        // later handlers see it in assembleSaveData.
        String name = salaryFile.getDataEntityType().getName();
        List<DynamicObject> dynamicObjects = assembleSaveData.get(name);
        if (dynamicObjects == null) {
            dynamicObjects = new ArrayList<>(10);
            assembleSaveData.put(name, dynamicObjects);
        }
        dynamicObjects.add(salaryFile);
        dataEntity.setSalaryFile(salaryFile);
        // depEmpId is set for every save type, including NEW.
        dataEntity.setDepEmpId(depEmpId);
        // Exactly one entry is returned, keyed by the salary file's hashCode.
        result.put(salaryFile.hashCode(), dataEntity);
        return result;
    }
}
