/*
 * Decides how a salary file is saved through hybrid cloud collaboration when the employee's
 * position moves away. Unlike the inbound handler, it requires an audited salary file linked to
 * the position at effectTime and throws when there is none. It never creates a new file, and it
 * chooses only between confirm change and doing nothing. After branching it sets common values,
 * validates, appends the salary file to assembleSaveData and returns a single entry keyed by the
 * file's hash code. It is a lazily created singleton.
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
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;

public class CloudSalaryFileFlowOutHandler implements ICloudCollaSalaryFileHandler {
    private static final Log LOGGER = LogFactory.getLog(CloudSalaryFileFlowOutHandler.class);

    private CloudSalaryFileFlowOutHandler() {
    }

    /**
     * The JVM initializes this holder on the first getInstance call, so INSTANCE is created once
     * without explicit locking.
     */
    private static class Load {
        private static final CloudSalaryFileFlowOutHandler INSTANCE = new CloudSalaryFileFlowOutHandler();
    }

    public static CloudSalaryFileFlowOutHandler getInstance() {
        return CloudSalaryFileFlowOutHandler.Load.INSTANCE;
    }

    /**
     * 组装转出云薪资档案的数据
     */
    @Override
    public Map<Integer, CollaSalaryFileDataEntity> AssembleData(DynamicObject salaryFile,
                                                                Map<String, Object> fieldRuleResult,
                                                                Map<String, List<DynamicObject>> fieldMapResult,
                                                                Map<String, List<DynamicObject>> assembleSaveData,
                                                                Map<String, Object> commonParams,
                                                                Map<String, Object> ruleEngineData) {
        // Returns null when assembleSaveData lacks an hsas_depemp or hsas_employee record. No
        // person record is needed, because no payroll-group-and-person lookup is done here.
        LOGGER.info("[colla] CloudSalaryFileFlowOutHandler begin");
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        Optional<DynamicObject> depEmpOp = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        if (!depEmpOp.isPresent()) {
            LOGGER.info("[colla] 0. CloudSalaryFileFlowInHandler: depEmp == null");
            return null;
        }
        DynamicObject depEmp = depEmpOp.get();
        Long depEmpId = depEmp.getLong("id");
        Date effectTime = (Date) commonParams.get("effectTime");
        Long ruleEnginePayRollGroupId = salaryFile.getLong("payrollgroup.id");
        // A null flag is treated as false in the check below.
        Boolean ruleEngineIsMainWorkRole = helper.getRuleEngineIsMainWorkRole(ruleEngineData);
        Optional<DynamicObject> employeeOp = helper.getCurrentEntity(assembleSaveData, "hsas_employee");
        if (!employeeOp.isPresent()) {
            LOGGER.info("[colla] 0. CloudSalaryFileFlowInHandler: employee == null");
            return null;
        }
        DynamicObject employee = employeeOp.get();
        Long employeeId = employee.getLong("id");
        Map<Integer, CollaSalaryFileDataEntity> result = new HashMap<>(16);
        //根据任职获取薪资档案
        DynamicObject existSalaryFile = helper.getSalaryFileByDepEmpAndDate(depEmpId, effectTime);
        CollaSalaryFileDataEntity dataEntity = new CollaSalaryFileDataEntity();
        if (existSalaryFile == null) {
            //云之间协作时，任职没有对应的薪资档案，进行异常提示
            String effectTimeStr;
            // Formats effectTime the way the effecttime field of hpfs_chgrecord is formatted, for
            // use in the error message.
            effectTimeStr = HRInteDateTimeUtil.formatDate("hpfs_chgrecord", "effecttime", effectTime);
            throw new KDBizException(ResManager.loadKDString("{0}（{1}）：岗位({2})在{3}不存在薪资档案，无法进行协作。",
                    "CloudSalaryFileFlowOutHandler_0", "swc-hsas-business",
                    employee.getString("showname"), employee.getString("empnumber"),
                    depEmp.getString("number"), effectTimeStr));
        }
        dataEntity.setExistSalaryFile(existSalaryFile);

        // Status "C" is required, and anything else throws with employee, position and file
        // numbers.
        if (!"C".equals(existSalaryFile.getString("status"))) {
            //状态为非“已审核”状态的薪资档案不进行协作，抛出异常提示
            throw new KDBizException(ResManager.loadKDString("{0}（{1}）：岗位({2})关联的薪资档案({3})不是已审核，请先进行审核。",
                    "CloudSalaryFileFlowOutHandler_1", "swc-hsas-business",
                    employee.getString("showname"), employee.getString("empnumber"),
                    depEmp.getString("number"), existSalaryFile.getString("number")));
        }
        //薪酬团队是否进行了变化
        if (!helper.isPayRollGroupEqual(existSalaryFile, ruleEnginePayRollGroupId)) {
            // The groups differ, so this is a confirm change with payrollgroup reset to the
            // existing file's value, which keeps the group unchanged.
            salaryFile = helper.confirmCopyData(salaryFile, commonParams, existSalaryFile);
            dataEntity.setSaveType(CloudSalaryFileTypeEnum.CONFIRM_CHANGE);
            dataEntity.setExistSalaryFile(existSalaryFile);
            //薪酬团队不允许改变，沿用已有薪资档案的薪酬团队
            salaryFile.set("payrollgroup", existSalaryFile.get("payrollgroup"));
            dataEntity.setSalaryFile(salaryFile);
        } else {
            // Same group, and the rule flag says main role, so this is a confirm change.
            if (ruleEngineIsMainWorkRole != null && ruleEngineIsMainWorkRole) {
                LOGGER.info("[colla] 1. CloudSalaryFileFlowOutHandler: employeeId ={}, condition: ruleEngineIsMainWorkRole != null && ruleEngineIsMainWorkRole", employeeId);
                //任职获取规则是主任职
                salaryFile = helper.confirmCopyData(salaryFile, commonParams, existSalaryFile);
                dataEntity.setSaveType(CloudSalaryFileTypeEnum.CONFIRM_CHANGE);
                dataEntity.setExistSalaryFile(existSalaryFile);
                dataEntity.setSalaryFile(salaryFile);
                LOGGER.info("[colla] salaryfile = {}, existSalaryFile = {}", salaryFile, existSalaryFile);
            } else {
                LOGGER.info("[colla] 2. CloudSalaryFileFlowOutHandler: employeeId ={}, condition: else(ruleEngineIsMainWorkRole != null && ruleEngineIsMainWorkRole)", employeeId);
                // If the existing file's main role is this position, this is a confirm change.
                // Otherwise the save type is DO_NOTHING, but the file still goes through the
                // common steps below and is still added to assembleSaveData.
                if (helper.isMainWorkRole(existSalaryFile, depEmpId)) {
                    LOGGER.info("[colla] 3. CloudSalaryFileFlowOutHandler: employeeId ={}, condition: helper.isMainWorkRole(existSalaryFile, depEmpId)", employeeId);
                    salaryFile = helper.confirmCopyData(salaryFile, commonParams, existSalaryFile);
                    dataEntity.setSaveType(CloudSalaryFileTypeEnum.CONFIRM_CHANGE);
                    dataEntity.setExistSalaryFile(existSalaryFile);
                    LOGGER.info("[colla] salaryfile = {}, existSalaryFile = {}", salaryFile, existSalaryFile);
                } else {
                    // 兼职任职，不做处理
                    dataEntity.setSaveType(CloudSalaryFileTypeEnum.DO_NOTHING);
                }
            }
        }
        // Applied to the final salaryFile, which may be the copy returned by confirmCopyData.
        helper.setCommonValue(salaryFile, assembleSaveData, commonParams);
        helper.validate(salaryFile, helper);
        // The list keyed by entity type name is created on first use, so other handlers' entries
        // under that name are kept.
        String name = salaryFile.getDataEntityType().getName();
        List<DynamicObject> dynamicObjects = assembleSaveData.get(name);
        if (dynamicObjects == null) {
            dynamicObjects = new ArrayList<>(10);
            assembleSaveData.put(name, dynamicObjects);
        }
        dynamicObjects.add(salaryFile);
        dataEntity.setSalaryFile(salaryFile);
        dataEntity.setDepEmpId(depEmpId);
        // One entry only, keyed by the salary file's hashCode, with depEmpId set for every save
        // type.
        result.put(salaryFile.hashCode(), dataEntity);
        return result;
    }


}
