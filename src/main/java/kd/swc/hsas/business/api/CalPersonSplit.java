package kd.swc.hsas.business.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 算薪人员按计算模式拆分
 */
@FunctionalInterface
public interface CalPersonSplit {

    /**
     * 返回按计算方式分组的核算名单id：calOrReCalIdList、onlyPreCalIdList、pushTaxIdList、afterCalIdList、pullTaxIdList
     */
    Map<String, List<Long>> splitCalPersonByCalMode(DynamicObject[] calPersonArray, Map<String, String> calModeMap,
            DynamicObjectCollection calDetailList, boolean openTaxCal, Long calTaskId, Long calRecordId);
}
