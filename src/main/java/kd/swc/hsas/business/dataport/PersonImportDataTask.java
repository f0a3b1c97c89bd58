/*
 * run drains the shared bill queue into batches of up to 500, and importBatch turns each bill into
 * an ImportRowInfo. assembleRow builds an object per entity for each row and defers basedata
 * fields, which fillBasedata resolves with one query per base entity and match attribute. The
 * plugin's afterAssembleData then runs, and the subclass's importData saves the batch. The
 * subclass can use getQualifiedMultiEntityDyobjs, isImportDataEmpty and
 * assembleErrorInfosDuringImport. Errors are recorded by row index in the logger, and a row with
 * any error is left out of the qualified objects and the imported count.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 人员类数据导入线程：从解析线程的单据队列按批取数，转为各实体对象（基础资料按模板中的属性匹配），
 * 经导入插件校验后交给子类保存。每个任务处理一个文件，错误记在该文件的日志中
 */
public abstract class PersonImportDataTask implements Runnable {

    private static final Log LOG = LogFactory.getLog(PersonImportDataTask.class);

    /**
     * Upper bound per batch. A batch is also flushed when the queue goes idle, so the last one may
     * be smaller.
     */
    private static final int BATCH_SIZE = 500;

    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * Captured from the creating thread and installed on the worker thread at the start of run,
     * since platform calls read the current thread's context.
     */
    private final RequestContext ctx;

    private final PersonImportConfig conf;

    /**
     * 导入动作，传给插件的上下文
     */
    private final String action;

    protected PersonImportDataTask(RequestContext ctx, PersonImportConfig conf, String action) {
        this.ctx = ctx;
        this.conf = conf;
        this.action = action;
    }

    /**
     * 保存一批已组装的数据
     */
    public abstract void importData(ImportEntityRel importEntityRel, Map<String, String> entityOpRel,
            List<ImportRowInfo> rowInfos, LinkedBlockingQueue<ImportRowInfo> reimportDataQueue, PersonImportLogger importLogger);

    @Override
    public void run() {
        RequestContext.copyAndSet(ctx);
        // Every row of this task is logged to the first logger in URL order.
        PersonImportLogger logger = conf.getUrlLoggers().values().iterator().next();
        LinkedBlockingQueue<ImportBillData> billQueue = conf.getBillQueue();
        List<ImportBillData> batch = new ArrayList<>(BATCH_SIZE);
        try {
            while (true) {
                // Waits up to 500 ms. A null result means no bill arrived in that time.
                ImportBillData bill = billQueue.poll(500, TimeUnit.MILLISECONDS);
                if (bill != null) {
                    batch.add(bill);
                }
                // Flushes when the batch is full or when the queue went idle with bills pending.
                // For example, 1200 queued bills are imported as 500, 500 and then 200 after a
                // poll times out.
                if (batch.size() >= BATCH_SIZE || (bill == null && !batch.isEmpty())) {
                    importBatch(batch, logger);
                    batch.clear();
                }
                // Reached with an empty batch, because a timed-out poll has just flushed it. The
                // task ends only when every file is parsed and nothing is left queued.
                if (bill == null && conf.isAllUrlComplete() && billQueue.isEmpty()) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status and ends the loop.
            Thread.currentThread().interrupt();
            LOG.error("PersonImportDataTask interrupted", e);
        }
    }

    private void importBatch(List<ImportBillData> bills, PersonImportLogger logger) {
        ImportEntityRel rel = conf.getImportEntityRel();
        List<ImportRowInfo> rowInfos = new ArrayList<>(bills.size());
        // Passes the import action to the plugin.
        Map<String, Object> context = new HashMap<>(4);
        context.put("action", action);
        // Shared by every plugin call for this batch only.
        Map<String, Object> fillData = new HashMap<>(16);
        // Each entry is {row index, object, basedata property, match attribute, raw value}.
        List<Object[]> pendingBasedata = new ArrayList<>(16);
        for (ImportBillData bill : bills) {
            // 没有数据的单据（模板不符、末尾的说明行）不导入，解析时记下的错误保留
            if (bill.getData() == null || bill.getData().isEmpty()) {
                continue;
            }
            // 行号从 1 开始计数，与解析阶段记录错误的行号一致
            ImportRowInfo rowInfo = new ImportRowInfo(bill.getEndIndex() + 1, bill.getData());
            assembleRow(rel, rowInfo, logger, pendingBasedata);
            rowInfos.add(rowInfo);
        }
        // A batch with no data rows skips lookup, plugin and save, but progress is still reported
        // below.
        if (!rowInfos.isEmpty()) {
            fillBasedata(pendingBasedata, fillData, logger);
            conf.getImportPlugin().afterAssembleData(context, fillData, logger, rowInfos);
            // A fresh reimport queue is made for each batch, and nothing here reads it afterwards.
            importData(rel, conf.getEntityOpRel(), rowInfos, new LinkedBlockingQueue<>(), logger);
        }
        int imported = 0;
        for (ImportRowInfo rowInfo : rowInfos) {
            // A row counts as imported when it built at least one object and has no logged error.
            // For example, 10 rows with 2 in error add 8.
            imported += rowInfo.getDyobjs().isEmpty() || logger.getLogCache().containsKey(rowInfo.getRowIndex()) ? 0 : 1;
        }
        conf.feedbackProgress(imported, logger, null);
    }

    /**
     * The main entity comes first and the others follow in the given order. assembleRow relies on
     * this order, because a child looks up its parent among objects already built for the row.
     */
    private List<ImportEntity> getEntities(ImportEntityRel rel) {
        List<ImportEntity> entities = new ArrayList<>(4);
        entities.add(rel.getMainEntity());
        if (rel.getOtherEntities() != null) {
            entities.addAll(rel.getOtherEntities());
        }
        return entities;
    }

    /**
     * 按实体把一行数据转为对象；基础资料字段先放原值，待批量匹配。
     * 有联动字段的实体只在本行上级实体的联动字段勾选时生成
     */
    private void assembleRow(ImportEntityRel rel, ImportRowInfo rowInfo, PersonImportLogger logger,
            List<Object[]> pendingBasedata) {
        for (ImportEntity entity : getEntities(rel)) {
            JSONObject entityJson = rowInfo.getData() == null ? null : rowInfo.getData().getJSONObject(entity.getEntityId());
            // Taken from objects already built for this row, which works only because parents
            // precede children.
            DynamicObject parent = entity.getParentEntityId() == null ? null : rowInfo.getEntityDyobj(entity.getParentEntityId());
            // An entity is skipped when it has no data, or when it has a linkage field and the
            // parent is missing or does not have it ticked.
            if (entityJson == null || entityJson.isEmpty()
                    || entity.getLinkageField() != null && (parent == null || !parent.getBoolean(entity.getLinkageField()))) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity.getEntityId());
            DynamicObject dyobj = type.createInstance();
            // The id is assigned now, so children can reference the object and save errors can be
            // mapped back to rows by primary key.
            dyobj.set("id", ORM.create().genLongId(type));
            for (String key : entityJson.keySet()) {
                int dot = key.indexOf('.');
                // A key "org.name" matches basedata field org by its name attribute. A plain "org"
                // matches by number.
                String propName = dot > 0 ? key.substring(0, dot) : key;
                String value = entityJson.getString(key);
                DynamicProperty dp = type.getProperty(propName);
                if (dp == null) {
                    // Unknown columns are only logged and do not make the row fail.
                    LOG.warn("PersonImportDataTask: entity {} has no field {}, column skipped", entity.getEntityId(), propName);
                    continue;
                }
                if (dp instanceof BasedataProp) {
                    // The raw string is a placeholder until fillBasedata replaces it with the
                    // matched object or null.
                    dyobj.set(propName, value);
                    pendingBasedata.add(new Object[] {rowInfo.getRowIndex(), dyobj, dp, dot > 0 ? key.substring(dot + 1) : "number", value});
                } else {
                    setFieldValue(dyobj, dp, value, rowInfo.getRowIndex(), logger);
                }
            }
            if (entity.getParentField() != null && parent != null) {
                // Links the child object to its parent object in the same row.
                dyobj.set(entity.getParentField(), parent);
            }
            rowInfo.getDyobjs().put(entity.getEntityId(), dyobj);
        }
    }

    /**
     * A parse failure becomes a row error and leaves the field unset; for example, "12a" for a
     * decimal field. For boolean fields only "true" in any case, "1" or "是" give true, and every
     * other value gives false.
     */
    private void setFieldValue(DynamicObject dyobj, DynamicProperty dp, String value, int rowIndex, PersonImportLogger logger) {
        try {
            if (dp instanceof DateTimeProp) {
                dyobj.set(dp.getName(), SWCDateTimeUtils.parseDate(value));
            } else if (dp instanceof DecimalProp) {
                dyobj.set(dp.getName(), new BigDecimal(value));
            } else if (dp instanceof BooleanProp) {
                dyobj.set(dp.getName(), "true".equalsIgnoreCase(value) || "1".equals(value) || "是".equals(value));
            } else {
                dyobj.set(dp.getName(), value);
            }
        } catch (Exception e) {
            logger.putRowError(rowIndex, ResManager.loadKDString("字段“{0}”的值“{1}”格式不正确。", "PersonImportDataTask_0",
                    SWC_HSAS_BUSINESS, new Object[] {dp.getName(), value}));
        }
    }

    /**
     * 按基础资料实体与匹配属性批量查询后填入：无匹配报错；多条交给插件按关联选定；
     * 一条时使用状态合格则填入，否则先清空原值再交给插件处理特殊状态（字段只存对象或空）
     */
    private void fillBasedata(List<Object[]> pendingBasedata, Map<String, Object> fillData, PersonImportLogger logger) {
        Map<String, Set<String>> valuesByQuery = new LinkedHashMap<>(8);
        for (Object[] pending : pendingBasedata) {
            BasedataProp dp = (BasedataProp) pending[2];
            // Values are grouped per "baseEntity#attribute" and de-duplicated. For example, 300
            // rows with the same org number add one value to the query.
            valuesByQuery.computeIfAbsent(dp.getBaseEntityId() + "#" + pending[3], key -> new LinkedHashSet<>(16))
                    .add((String) pending[4]);
        }
        Map<String, Map<String, List<DynamicObject>>> matchMap = new HashMap<>(valuesByQuery.size());
        for (Map.Entry<String, Set<String>> query : valuesByQuery.entrySet()) {
            String[] entityAndAttr = query.getKey().split("#", 2);
            Set<String> selectProps = new LinkedHashSet<>(8);
            // The plugin may add fields to select for this base entity.
            conf.getImportPlugin().setDataBaseSelectProp(entityAndAttr[0], selectProps);
            // enable is always selected because isUseStatusQualified reads it.
            StringBuilder select = new StringBuilder("id,number,name,status,enable,").append(entityAndAttr[1]);
            for (String prop : selectProps) {
                select.append(',').append(prop);
            }
            Map<String, List<DynamicObject>> byValue = new HashMap<>(query.getValue().size());
            for (DynamicObject data : new SWCDataServiceHelper(entityAndAttr[0]).query(select.toString(),
                    new QFilter[] {new QFilter(entityAndAttr[1], "in", query.getValue())})) {
                // Results are grouped by the attribute's string value. Two records sharing the
                // value form a list of 2, which leads to the multiple-match branch below.
                byValue.computeIfAbsent(data.getString(entityAndAttr[1]), key -> new ArrayList<>(1)).add(data);
            }
            matchMap.put(query.getKey(), byValue);
        }
        IPersonImportPlugin plugin = conf.getImportPlugin();
        for (Object[] pending : pendingBasedata) {
            int rowIndex = (Integer) pending[0];
            DynamicObject dyobj = (DynamicObject) pending[1];
            BasedataProp dp = (BasedataProp) pending[2];
            // Built with the same key as the grouping above, so the outer lookup finds its map.
            List<DynamicObject> matches = matchMap.get(dp.getBaseEntityId() + "#" + pending[3]).get(pending[4]);
            if (matches == null || matches.isEmpty()) {
                dyobj.set(dp.getName(), null);
                // loadKDString fills {0}, and %s is then replaced with the property name.
                logger.putRowError(rowIndex, ResManager.loadKDString("基础资料(%s)中不存在“{0}”。", "PersonImportDataTask_1",
                        SWC_HSAS_BUSINESS, new Object[] {pending[4]}).replace("%s", dp.getName()));
            } else if (matches.size() > 1) {
                // The plugin returns true when it picked one match. Otherwise the field is cleared
                // and the row gets an error.
                if (!plugin.fillSpecificBasedataBasedOnRel(dp, dyobj, matches, fillData, rowIndex, logger)) {
                    dyobj.set(dp.getName(), null);
                    logger.putRowError(rowIndex, ResManager.loadKDString("基础资料(%s)中“{0}”匹配到多条数据。",
                            "PersonImportDataTask_2", SWC_HSAS_BUSINESS, new Object[] {pending[4]}).replace("%s", dp.getName()));
                }
            } else if (isUseStatusQualified(matches.get(0))) {
                dyobj.set(dp.getName(), matches.get(0));
            } else {
                // Cleared first so that the raw string does not stay in the field when the plugin
                // does not fill it.
                dyobj.set(dp.getName(), null);
                if (!plugin.fillBasedataWithSpecialUseStatus(dp, dyobj, matches.get(0), rowIndex, logger)) {
                    logger.putRowError(rowIndex, ResManager.loadKDString("基础资料(%s)“{0}”不可用。", "PersonImportDataTask_3",
                            SWC_HSAS_BUSINESS, new Object[] {pending[4]}).replace("%s", dp.getName()));
                }
            }
        }
    }

    /**
     * 基础资料是否可用：默认未禁用即可
     */
    protected boolean isUseStatusQualified(DynamicObject basedata) {
        // Only "0" counts as disabled. A null or any other value qualifies. Subclasses can
        // override this rule.
        return !"0".equals(basedata.getString("enable"));
    }

    /**
     * 没有错误的行的各实体对象，按实体分组（主实体在前）
     */
    protected Map<String, List<DynamicObject>> getQualifiedMultiEntityDyobjs(ImportEntityRel importEntityRel,
            List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // Entities with no qualified object get no key. The map keeps the main-first order of
        // getEntities.
        Map<String, List<DynamicObject>> entityDyobjs = new LinkedHashMap<>(4);
        for (ImportEntity entity : getEntities(importEntityRel)) {
            List<DynamicObject> dyobjs = new ArrayList<>(rowInfos.size());
            for (ImportRowInfo rowInfo : rowInfos) {
                DynamicObject dyobj = rowInfo.getEntityDyobj(entity.getEntityId());
                // An error anywhere in a row drops every entity object of that row.
                if (dyobj != null && !importLogger.getLogCache().containsKey(rowInfo.getRowIndex())) {
                    dyobjs.add(dyobj);
                }
            }
            if (!dyobjs.isEmpty()) {
                entityDyobjs.put(entity.getEntityId(), dyobjs);
            }
        }
        return entityDyobjs;
    }

    /**
     * True when the main entity has no qualified object, even if child entities do.
     */
    protected boolean isImportDataEmpty(ImportEntityRel importEntityRel, Map<String, List<DynamicObject>> multiEntityDyobjRel) {
        List<DynamicObject> mainDyobjs = multiEntityDyobjRel.get(importEntityRel.getMainEntity().getEntityId());
        return mainDyobjs == null || mainDyobjs.isEmpty();
    }

    /**
     * 操作失败的信息记到对应行：按主键找到行，找不到时记到该实体的所有行
     */
    protected void assembleErrorInfosDuringImport(Map<String, OperationResult> operationResults,
            ImportEntityRel importEntityRel, List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // Keys are entity ids, used to find each row's object for that entity.
        for (Map.Entry<String, OperationResult> entry : operationResults.entrySet()) {
            OperationResult result = entry.getValue();
            if (result.isSuccess()) {
                continue;
            }
            // Maps each primary key assigned in assembleRow to its row index.
            Map<String, Integer> pkRowMap = new HashMap<>(rowInfos.size());
            for (ImportRowInfo rowInfo : rowInfos) {
                DynamicObject dyobj = rowInfo.getEntityDyobj(entry.getKey());
                if (dyobj != null) {
                    pkRowMap.put(String.valueOf(dyobj.getPkValue()), rowInfo.getRowIndex());
                }
            }
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            // Without detailed errors, the overall message goes to every row that has an object of
            // this entity.
            if (errors == null || errors.isEmpty()) {
                pkRowMap.values().forEach(rowIndex -> importLogger.putRowError(rowIndex, result.getMessage()));
                continue;
            }
            for (IOperateInfo error : errors) {
                // Keys are compared as strings, so Long and String primary keys still match.
                Integer rowIndex = pkRowMap.get(String.valueOf(error.getPkValue()));
                if (rowIndex != null) {
                    importLogger.putRowError(rowIndex, error.getMessage());
                } else {
                    // An error whose primary key matches no row is copied to every row of this
                    // entity.
                    pkRowMap.values().forEach(row -> importLogger.putRowError(row, error.getMessage()));
                }
            }
        }
    }
}
