/*
 * One imported row: its row index and raw JSON are fixed by the constructor, and the entity
 * objects built from it are added during assembly.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入的一行数据：行号、按实体分组的原始数据、组装出的各实体对象
 */
public class ImportRowInfo {

    private final int rowIndex;

    /**
     * 实体标识 -> 该实体的字段数据（JSONObject）
     */
    private final JSONObject data;

    /**
     * Keyed by entity id. getDyobjs hands out this map itself so that assembly code can add to it,
     * and getEntityDyobj returns null for an entity not built for this row.
     */
    private final Map<String, DynamicObject> dyobjs = new HashMap<>(4);

    public ImportRowInfo(int rowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public Map<String, DynamicObject> getDyobjs() {
        return dyobjs;
    }

    public DynamicObject getEntityDyobj(String entityId) {
        return dyobjs.get(entityId);
    }
}
