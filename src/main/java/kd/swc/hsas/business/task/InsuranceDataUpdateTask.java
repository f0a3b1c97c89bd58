/*
 * Converts legacy entries of hsas_insurancedata to typed storage. execute collects the distinct
 * non-null withholding dates and fetches each insurance item's data type id from a remote service.
 * For each date it then loads the matching record ids, processes them in sublists, and saves each
 * sublist in its own new transaction. Entries with an empty storage type get number or amount
 * storage according to their item's type, and their value is moved into the matching field. The
 * task disables itself after all dates finish, or at once when there are no dates; a failed save
 * throws and skips the disabling.
 */
package kd.swc.hsas.business.task;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * @Description 社保数据升级用：为旧数据补充存储类型，并按数据类型调整数值和金额字段
 */
public class InsuranceDataUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(InsuranceDataUpdateTask.class);
    private static final int SPLIT_SIZE = 1000;
    private static final HRBaseServiceHelper INSURANCE_DATA = HRBaseServiceHelper.create("hsas_insurancedata");
    private static final String NUMBER_ITEM = "number";
    private static final String AMOUNT_ITEM = "amount";
    private static final String STORAGE_TYPE = "storagetype";
    private static final String ITEM_VALUE_IS_NULL = "isnull";
    private static final String NUMBER_ITEM_VALUE = "numvalue";
    private static final String AMOUNT_ITEM_VALUE = "amountvalue";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //查询出现存数据中有几个不同的发放日期
        Set<Date> withHoldDates = new HashSet<>(64);
        // Dates split the work into smaller queries. Rows with a null withholding date are never
        // added here and so are never updated.
        String selectSql = "SELECT DISTINCT FWITHHOLDDATE withholddate FROM T_HSAS_INSURANCEDATA";
        try (DataSet dataSet = HRDBUtil.queryDataSet("InsuranceDataUpdateTask", SWCBaseConstants.DB_ROUTE_SWC, selectSql, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Date withHoldDate = row.getDate("withholddate");
                if (withHoldDate != null) {
                    withHoldDates.add(withHoldDate);
                }
            }
        }

        if (withHoldDates.isEmpty()) {
            logger.info("InsuranceDataUpdateTask.execute: withHoldDates is empty.");
            // 禁用任务计划、任务计划所对应的后台任务
            UpgradeTaskHelper.disableTask(taskId);
            return;
        }

        Map<Long, Long> itemPropMap = getItemPropMap();
        // An empty item map returns without disabling, so the task stays scheduled and the data is
        // left unchanged.
        if (itemPropMap.isEmpty()) {
            logger.info("InsuranceDataUpdateTask.execute: itemPropMap is empty.");
            return;
        }

        for (Date withHoldDate : withHoldDates) {
            updateInsuranceDataResult(withHoldDate, itemPropMap);
        }

        logger.info("InsuranceDataUpdateTask.execute: update successfully.");
        // 禁用任务计划、任务计划所对应的后台任务
        UpgradeTaskHelper.disableTask(taskId);
    }

    private void updateInsuranceDataResult(Date withHoldDate, Map<Long, Long> itemPropMap) {
        QFilter filter = new QFilter("withholddate", "=", withHoldDate);
        // Only ids are read here; the entry rows are loaded per sublist in updateData.
        DynamicObjectCollection insuranceDataDys = INSURANCE_DATA.queryOriginalCollection("id", filter.toArray());
        if (insuranceDataDys == null || insuranceDataDys.isEmpty()) {
            return;
        }

        List<Long> insuranceDataIds = insuranceDataDys.stream()
                .map(insuranceDataDy -> insuranceDataDy.getLong("id"))
                .collect(Collectors.toList());

        List<List<Long>> subInsuranceDataIdsList = SWCListUtils.split(insuranceDataIds, SPLIT_SIZE);
        for (List<Long> subInsuranceDataIds : subInsuranceDataIdsList) {
            updateData(subInsuranceDataIds, itemPropMap);
        }
    }

    /**
     * Calls getInsuranceItemByStatus on the sitbs ISITBSService with arguments null and 0, and
     * keeps item id mapped to datatypeId as a Long. For example, {101 -> {datatypeId: "1050"}}
     * gives {101 -> 1050}. Items with a null or empty field map, or without a datatypeId, are
     * dropped. A non-numeric datatypeId throws NumberFormatException.
     */
    private Map<Long, Long> getItemPropMap() {
        Map<Long, Map<String, String>> resultMap = (Map<Long, Map<String, String>>) SWCMServiceUtils.invokeSITService("sitbs",
                "ISITBSService", "getInsuranceItemByStatus", new Object[]{null, 0});

        if (resultMap == null || resultMap.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<Long, Long> itemPropMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, String>> entry : resultMap.entrySet()) {
            Map<String, String> fieldMap = entry.getValue();

            // 保险福利项目不存在、数据类型为空
            boolean isInvalid = fieldMap == null || fieldMap.isEmpty()
                    || fieldMap.get("datatypeId") == null;
            if (isInvalid) {
                continue;
            }

            itemPropMap.put(entry.getKey(), Long.valueOf(fieldMap.get("datatypeId")));
        }

        return itemPropMap;
    }

    private void updateData(List<Long> subInsuranceDataIds, Map<Long, Long> itemPropMap) {
        QFilter filter = new QFilter("id", "in", subInsuranceDataIds);
        // Loads only the entry fields that handleEntityData reads or writes.
        DynamicObject[] insuranceDataDys = INSURANCE_DATA.query("id,entryentity.insuranceitem,entryentity.numvalue,entryentity.amountvalue,entryentity.isnull,entryentity.storagetype", filter.toArray());
        if (insuranceDataDys == null || insuranceDataDys.length == 0) {
            return;
        }

        // 存放社保结果id及其对应的无效的福利项目id
        Map<Long, Set<Long>> insuranceDataIdAndInvalidItemIds = new HashMap<>(16);
        for (DynamicObject insuranceDataDy : insuranceDataDys) {
            DynamicObjectCollection entryEntity = insuranceDataDy.getDynamicObjectCollection("entryentity");
            Set<Long> invalidItemIds = new HashSet<>(16);

            // Entries are changed in memory; invalidItemIds collects this record's items whose
            // type is neither numeric nor amount.
            handleEntityData(entryEntity, itemPropMap, invalidItemIds);

            if (!invalidItemIds.isEmpty()) {
                insuranceDataIdAndInvalidItemIds.put(insuranceDataDy.getLong("id"), invalidItemIds);
            }
        }

        TXHandle txHandle = TX.requiresNew();
        try {
            // All records of the sublist are saved together. A failure rolls this sublist back,
            // and the KDBizException ends execute, leaving earlier sublists committed and the task
            // enabled.
            INSURANCE_DATA.save(insuranceDataDys);
        } catch (Exception ex) {
            logger.error("InsuranceDataUpdateTask.updateData subCalPersonIds are {}: ", JSONObject.toJSONString(subInsuranceDataIds));
            logger.error("InsuranceDataUpdateTask.updateData error, info: ", ex);
            txHandle.markRollback();
            throw new KDBizException(ex, new ErrorCode("", ex.toString()));
        } finally {
            txHandle.close();
        }

        // Invalid items are logged only after a successful save; those entries keep an empty
        // storage type and their old values.
        if (!insuranceDataIdAndInvalidItemIds.isEmpty()) {
            logger.error("InsuranceDataUpdateTask.updateData error, calPersonIdAndInvalidItemIds: {}", JSONObject.toJSONString(insuranceDataIdAndInvalidItemIds));
        }
    }

    private void handleEntityData(DynamicObjectCollection entryEntity, Map<Long, Long> itemPropMap, Set<Long> invalidItemIds) {
        for (DynamicObject entity : entryEntity) {
            long insuranceItemId = entity.getLong("insuranceitem");
            Long dataTypeId = itemPropMap.get(insuranceItemId);
            // 如果该福利项目不存在，直接跳过
            if (dataTypeId == null) {
                continue;
            }

            String storageType = entity.getString(STORAGE_TYPE);
            // 保证仅旧数据升级
            if (HRStringUtils.isEmpty(storageType)) {
                // 对于不在范围内的福利项目，则 continue
                boolean isNumber = Long.valueOf(DataTypeEnum.NUMBERIC.getDbId()).equals(dataTypeId);
                boolean isAmount = Long.valueOf(DataTypeEnum.AMOUNT.getDbId()).equals(dataTypeId);
                if (!isNumber && !isAmount) {
                    invalidItemIds.add(insuranceItemId);
                    continue;
                }

                String newStorageType = isNumber ? NUMBER_ITEM : AMOUNT_ITEM;
                // Setting storagetype also marks the entry as converted, so a rerun after a
                // failure skips entries already saved.
                entity.set(STORAGE_TYPE, newStorageType);

                BigDecimal amountValue = entity.getBigDecimal("amountvalue");
                BigDecimal numValue = entity.getBigDecimal("numvalue");

                // The amount field wins when it is non-zero, otherwise the number field, otherwise
                // zero. Example: amountvalue 0 and numvalue 12.5 on a numeric item give numvalue
                // 12.5, amountvalue 0 and storagetype number.
                BigDecimal lastValue = amountValue.compareTo(BigDecimal.ZERO) != 0 ? amountValue
                        : numValue.compareTo(BigDecimal.ZERO) != 0 ? numValue
                        : BigDecimal.ZERO;

                if (isNumber) {
                    entity.set(NUMBER_ITEM_VALUE, lastValue);
                    entity.set(AMOUNT_ITEM_VALUE, BigDecimal.ZERO);
                } else {
                    entity.set(AMOUNT_ITEM_VALUE, lastValue);
                    entity.set(NUMBER_ITEM_VALUE, BigDecimal.ZERO);
                }

                // 实际值不为0时标记为非空
                if (lastValue.compareTo(BigDecimal.ZERO) != 0) {
                    // When both values are zero, isnull is left as it was stored.
                    entity.set(ITEM_VALUE_IS_NULL, Boolean.FALSE);
                }
            }
        }
    }
}
