/*
 * Imports salary-file rows by grouping qualified DynamicObjects per entity and saving each group
 * through a local operation call. importData gathers the objects from the parsed rows, skips all
 * work when nothing qualifies, and passes the groups to localImportData. localImportData runs the
 * configured operation for each entity, collects the results and turns failures into row errors on
 * the import logger. isUseStatusQualified limits which referenced base data counts as usable.
 */
package kd.swc.hsas.business.dataport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileImportDataTask extends PersonImportDataTask {
    private static Log log = LogFactory.getLog(SalaryFileImportDataTask.class);

    public SalaryFileImportDataTask(RequestContext ctx, PersonImportConfig conf, String action) {
        super(ctx, conf, action);
    }

    @Override
    public void importData(ImportEntityRel importEntityRel, Map<String, String> entityOpRel, List<ImportRowInfo> rowInfos,
                           LinkedBlockingQueue<ImportRowInfo> reimportDataQueue, PersonImportLogger importLogger) {
        Map<String, List<DynamicObject>> multiEntityDyobjRel = getQualifiedMultiEntityDyobjs(importEntityRel, rowInfos, importLogger);

        // Filled by localImportData and keyed by entity id, so the error assembly sees every
        // operation that ran.
        Map<String, OperationResult> operationResults = new HashMap<>(16);
        if (!isImportDataEmpty(importEntityRel, multiEntityDyobjRel)) {
            localImportData(importEntityRel, multiEntityDyobjRel, operationResults, entityOpRel, rowInfos, importLogger);
        }
    }

    public void localImportData(ImportEntityRel importEntityRel, Map<String, List<DynamicObject>> multiEntityDyobjRel,
                                Map<String, OperationResult> operationResults, Map<String, String> entityOpRel,
                                List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // Entities run in the map's iteration order, and the loop stops at the first failed
            // operation, so later entities are neither saved nor given a result.
            for (Map.Entry<String, List<DynamicObject>> entrySet : multiEntityDyobjRel.entrySet()) {
                String entityId = entrySet.getKey();
                String opKey = entityOpRel.get(entityId);

                DynamicObject[] multiEntityDyobjRelArray = entrySet.getValue().stream().toArray(DynamicObject[]::new);
                // An entity with no op key in entityOpRel is skipped and gets no result.
                if (SWCStringUtils.isEmpty(opKey)) {
                    continue;
                }

                // Options passed to the operation mark it as an import with no interaction prompts
                // and a normal save, and they set the rights and data-permission variables to
                // true.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ignoreinteraction", "true");
                operateOption.setVariableValue("normalsave", "true");
                operateOption.setVariableValue("import", "1");
                operateOption.setVariableValue("ishasright", String.valueOf(true));
                operateOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
                OperationResult operationResult = opImpl.localInvokeOperation(opKey, multiEntityDyobjRelArray, operateOption);
                operationResults.put(entityId, operationResult);
                if (!operationResult.isSuccess()) {
                    break;
                }
            }
            // Runs whenever the loop ends without an exception, whether it finished or broke
            // early, and turns result errors into row errors.
            assembleErrorInfosDuringImport(operationResults, importEntityRel, rowInfos, importLogger);
        } catch (Exception ex) {
            log.error("importData error...localImportData...", ex);
            String msg = ex.getMessage();
            if (SWCStringUtils.isEmpty(msg)) {
                msg = "Batch save error[localImportData]";
            }
            // Any exception fails the whole batch: every row gets the same message, or a fixed
            // text when the exception has no message.
            for (ImportRowInfo rowInfo : rowInfos) {
                importLogger.putRowError(rowInfo.getRowIndex(), msg);
            }
        }
    }

    /**
     * 判断是否已提交和启用
     */
    @Override
    protected boolean isUseStatusQualified(DynamicObject basedata) {
        // A flag whose property is missing from the entity type counts as satisfied; otherwise
        // status must be "C" and enable must be "1". For example, status "A" with no enable
        // property gives false, and status "C" with no enable property gives true.
        DataEntityPropertyCollection properties = basedata.getDataEntityType().getProperties();
        boolean isSubmited = false;
        if (!properties.containsKey("status")) {
            isSubmited = true;
        } else if (SWCStringUtils.equals(basedata.getString("status"), "C")) {
            isSubmited = true;
        }
        boolean isEnabled = false;
        if (!properties.containsKey("enable")) {
            isEnabled = true;
        } else if (SWCStringUtils.equals(basedata.getString("enable"), "1")) {
            isEnabled = true;
        }
        return isSubmited && isEnabled;
    }
}
