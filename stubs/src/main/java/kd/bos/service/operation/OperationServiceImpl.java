// Stand-in for the host platform's OperationServiceImpl: runs save / submit / audit / saveafteraudit / delete /
// discard on the in-memory store and sets the status field that callers read afterwards: "billstatus" when the
// entity has one, else "status" (A saved, B submitted, C audited; discarded: bills F, other data E).
// Save gives a row without a number the next number of the entity's code rule, and a new version of a
// history-model entity (one with a boid) its own id as boid.
// Rows whose status does not allow the operation get an error and are left alone (option ignore_validator=1
// skips that check); the others are processed. Option "status" gives the status that save sets.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class OperationServiceImpl {

    private static final Log LOG = LogFactory.getLog(OperationServiceImpl.class);
    private static final String PROJECT = "bos-mservice-operation";

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        // an entity's own save operation (an import's "import_save") saves like "save"
        operationKey = operationKey != null && operationKey.endsWith("_save") ? "save" : operationKey;
        if (dataEntities == null || dataEntities.length == 0) {
            result.setSuccess(true);
            return result;
        }
        if (!Arrays.asList("save", "saveafteraudit", "submit", "audit", "delete", "discard").contains(operationKey)) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("操作“{0}”不存在。", "OperationServiceImpl_0", PROJECT,
                    operationKey));
            return result;
        }
        boolean validate = option == null || !"1".equals(option.getVariableValue("ignore_validator"));
        List<DynamicObject> passed = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            String error = validate ? checkStatus(operationKey, data) : null;
            if (error == null) {
                passed.add(data);
            } else {
                result.addErrorInfo(new OperateErrorInfo(data.getPkValue(), error));
            }
        }
        LOG.info("stand-in operation " + operationKey + ": " + passed.size() + " of " + dataEntities.length + " rows");
        List<Object> successIds = new ArrayList<>(passed.size());
        if ("delete".equals(operationKey)) {
            successIds.addAll(delete(passed));
        } else {
            for (DynamicObject data : passed) {
                setStatus(operationKey, data, option);
            }
            successIds.addAll(Arrays.asList(DataStore.save(passed.toArray(new DynamicObject[0]))));
            for (DynamicObject data : passed) {
                if ("save".equals(operationKey) && data.getDataEntityType().getProperty("boid") != null
                        && data.getLong("boid") == 0L) {
                    data.set("boid", data.getPkValue());
                    DataStore.save(data);
                }
            }
        }
        result.setSuccessPkIds(successIds);
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(ResManager.loadKDString("数据校验发现错误。", "EntityOperateService_11", PROJECT));
        }
        return result;
    }

    private static String statusField(DynamicObject data) {
        return data.containsProperty("billstatus") ? "billstatus" : "status";
    }

    /** The reason the row's status does not allow the operation, or null. */
    private static String checkStatus(String operationKey, DynamicObject data) {
        String status = data.getString(statusField(data));
        boolean draft = status == null || status.isEmpty() || "A".equals(status) || "D".equals(status);
        switch (operationKey) {
            case "submit":
                return draft ? null : ResManager.loadKDString("数据“{0}”不是暂存状态，不能提交。",
                        "OperationServiceImpl_1", PROJECT, String.valueOf(data.getPkValue()));
            case "audit":
                return "B".equals(status) ? null : ResManager.loadKDString("数据“{0}”不是已提交状态，不能审核。",
                        "OperationServiceImpl_2", PROJECT, String.valueOf(data.getPkValue()));
            case "delete":
                return draft ? null : ResManager.loadKDString("数据“{0}”不是暂存状态，不能删除。",
                        "OperationServiceImpl_3", PROJECT, String.valueOf(data.getPkValue()));
            case "discard":
                return draft ? null : ResManager.loadKDString("数据“{0}”不是暂存状态，不能废弃。",
                        "OperationServiceImpl_4", PROJECT, String.valueOf(data.getPkValue()));
            default:
                return null;
        }
    }

    private static void setStatus(String operationKey, DynamicObject data, OperateOption option) {
        String field = statusField(data);
        String given = option == null ? null : option.getVariableValue("status");
        switch (operationKey) {
            case "save":
                if (data.getDataEntityType().getProperty("number") != null
                        && (data.getString("number") == null || data.getString("number").isEmpty())) {
                    String entity = data.getDataEntityType().getName();
                    data.set("number", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(
                            kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getCodeRule(entity, data, null), data));
                }
                if (given != null && !given.isEmpty()) {
                    data.set(field, given);
                } else if (data.getString(field) == null || data.getString(field).isEmpty()) {
                    data.set(field, "A");
                }
                break;
            case "saveafteraudit":
                data.set(field, given != null && !given.isEmpty() ? given : "C");
                break;
            case "submit":
                data.set(field, "B");
                break;
            case "audit":
                data.set(field, "C");
                break;
            case "discard":
                data.set(field, "billstatus".equals(field) ? "F" : "E");
                break;
            default:
                break;
        }
    }

    private static List<Object> delete(List<DynamicObject> rows) {
        Map<DynamicObjectType, List<Object>> idsByType = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            idsByType.computeIfAbsent(row.getDataEntityType(), k -> new ArrayList<>()).add(row.getPkValue());
        }
        List<Object> deleted = new ArrayList<>(rows.size());
        for (Map.Entry<DynamicObjectType, List<Object>> entry : idsByType.entrySet()) {
            String pk = entry.getKey().getPrimaryKey().getName();
            DataStore.delete(entry.getKey().getName(), new QFilter[] {new QFilter(pk, QCP.in, entry.getValue())});
            deleted.addAll(entry.getValue());
        }
        return deleted;
    }
}
