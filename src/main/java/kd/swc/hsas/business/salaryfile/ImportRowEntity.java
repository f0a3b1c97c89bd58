/*
 * Carries one imported row (row index and raw JSON data) and the entity objects built from it,
 * keyed by entity id.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.dataport.ImportRowInfo;

/**
 * 导入的一行数据（即 ImportRowInfo）：行号、原始字段数据、转换出的实体对象
 */
public class ImportRowEntity extends ImportRowInfo {

    public ImportRowEntity(int rowIndex, JSONObject data) {
        super(rowIndex, data);
    }

    /**
     * Stores the object in the object map inherited from ImportRowInfo, under the entity id.
     */
    public void putEntityDyobj(String entityId, DynamicObject dyobj) {
        getDyobjs().put(entityId, dyobj);
    }
}
