package kd.swc.hsas.business.dataport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 人员类数据导入插件：在基础数据填充与数据组装阶段介入
 */
public interface IPersonImportPlugin {

    /**
     * 补充基础数据查询时需要的字段
     */
    void setDataBaseSelectProp(String entityId, Set<String> selectProps);

    /**
     * 按关联关系在多个匹配的基础数据中选定一个填入；返回 true 表示已处理
     */
    boolean fillSpecificBasedataBasedOnRel(DynamicProperty dp, DynamicObject dyobj, List<DynamicObject> basedataDyobjs,
            Map<String, Object> fillData, int rowIndex, PersonImportLogger importLogger);

    /**
     * 一批数据组装完成后的校验与补充
     */
    void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData, PersonImportLogger importLogger,
            List<ImportRowInfo> rowInfos);

    /**
     * 基础数据使用状态不合格时的特殊填充；返回 true 表示已处理
     */
    boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj, DynamicObject basedataDyObj,
            int rowIndex, PersonImportLogger importLogger);
}
