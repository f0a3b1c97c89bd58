package kd.swc.hsas.business.cloudcolla;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;

/**
 * 云协作薪资档案的处理器：按转入或转出组装待保存的薪资档案数据
 */
public interface ICloudCollaSalaryFileHandler {

    /**
     * 组装薪资档案数据，键为薪资档案对象的哈希值；缺少必要数据时返回 null
     */
    Map<Integer, CollaSalaryFileDataEntity> AssembleData(DynamicObject salaryFile, Map<String, Object> fieldRuleResult,
            Map<String, List<DynamicObject>> fieldMapResult, Map<String, List<DynamicObject>> assembleSaveData,
            Map<String, Object> commonParams, Map<String, Object> ruleEngineData);
}
