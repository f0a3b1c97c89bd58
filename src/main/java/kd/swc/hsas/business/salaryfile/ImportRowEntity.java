package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入的一行数据：行号、原始字段数据、转换出的实体对象
 */
public class ImportRowEntity {

    private final int rowIndex;

    private final JSONObject data;

    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(4);

    public ImportRowEntity(int rowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public DynamicObject getEntityDyobj(String entityId) {
        return entityDyobjs.get(entityId);
    }

    public Map<String, DynamicObject> getEntityDyobjs() {
        return entityDyobjs;
    }

    public void putEntityDyobj(String entityId, DynamicObject dyobj) {
        entityDyobjs.put(entityId, dyobj);
    }
}
