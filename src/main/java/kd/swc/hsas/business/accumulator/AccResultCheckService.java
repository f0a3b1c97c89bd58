/*
 * Applies a manual initial value to one hsas_accresult record. checkDataAndSave refuses when any
 * hsas_accdetails row references the record. Otherwise it takes a type 3 mutex for the person
 * through AccCalMutexUtils, rounds and writes the value in a new transaction, and then deletes the
 * mutex. The rounding scale and mode come from the record's accumulator settings, and the
 * adjustment entries are replaced by a single entry carrying the new value.
 */
package kd.swc.hsas.business.accumulator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 累加结果初始化数据的校验与保存
 */
public class AccResultCheckService {

    private static final Log LOGGER = LogFactory.getLog(AccResultCheckService.class);

    /**
     * Groups detail rows by their parent result id. Result ids with no detail rows get no key, so
     * an empty map means none of the ids has details.
     */
    public Map<Long, List<DynamicObject>> getAccDetailMapByAccResultId(Set<Long> accResultIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter filter = new QFilter("accresult.id", QCP.in, accResultIdSet);

        DynamicObjectCollection accDetailList
                = helper.queryOriginalCollection("id,accresult.id", new QFilter[] { filter });

        Map<Long, List<DynamicObject>> accDetailMap =
                accDetailList.stream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("accresult.id")));

        return accDetailMap;
    }

    /**
     * Loads one hsas_accresult by primary key with only the requested fields.
     */
    public DynamicObject getAccResultById(Long id, String fields) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        return helper.queryOne(fields,id);
    }

    /**
     * personMap must carry the employee and salaryfile ids that go into the mutex row. Throws
     * KDBizException when details exist, when the person is busy with calculation, rollback or
     * another user's adjustment, when the lock cannot be obtained, or when the save fails.
     */
    public void checkDataAndSave(long accResultId, BigDecimal value, Long personIndexId, Map<String, Long> personMap) {

        LOGGER.info("checkDataAndSave start,accResultId = {},value = {}", accResultId, value);

        // 判断是否有累加明细，存在则提示
        Set<Long> accResultIdSet = new HashSet<>(16);
        accResultIdSet.add(accResultId);
        Map<Long, List<DynamicObject>> accDetailMap = getAccDetailMapByAccResultId(accResultIdSet);
        if (accDetailMap.size() > 0) {
            LOGGER.info("exist acc details data");
            String msg = ResManager.loadKDString("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。", "AccResultCheckService_0", "swc-hsas-business", new Object[0]);
            throw new KDBizException(msg);
        }

        // A one-person map is built because the AccCalMutexUtils methods work on batches; those
        // calls change it in place.
        Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(1);
        personIndexMap.put(personIndexId, personMap);
        Map<Long, String> errorDataMap = new HashMap<>(personIndexMap.size());

        // 检查并写入“薪资核算锁定”数据，是否允许操作累加结果数据
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
        // This call re-checks under the distributed lock and inserts the type 3 row. The unlocked
        // check above only filters the map early.
        AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, "3");
        // A non-empty error map means the person was removed from personIndexMap and no row was
        // inserted, so throwing here without a release leaves no mutex row behind.
        if (errorDataMap.size() > 0) {
            LOGGER.info("checkPersonHrIsCalingAndAddMutexData is fail");

            // 获取失败的人员信息
            throw new KDBizException(errorDataMap.get(personIndexId));
        }

        // requiresNew runs the save in its own transaction, separate from any transaction of the
        // caller.
        TXHandle txHandle = TX.requiresNew();
        try {
            DynamicObject accResult = dealAccResultData(accResultId, value);
            SWCDataServiceHelper helper = new  SWCDataServiceHelper("hsas_accresult");
            helper.saveOne(accResult);

        } catch (Exception ex) {
            LOGGER.error(ex);
            // markRollback followed by close in finally rolls the save back. The exception is
            // rewrapped so its message reaches the user.
            txHandle.markRollback();

            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
        } finally {
            // 执行完成之后，移除“薪资核算锁定”数据
            txHandle.close();
            // The release runs after close, so once the add has succeeded the mutex row is deleted
            // whether the save committed or rolled back.
            AccCalMutexUtils.releaseSalaryCalMutexData(personIndexMap.keySet(), "3");
        }

        LOGGER.info("checkDataAndSave end,accResultId = {}", accResultId);
    }

    /**
     * Loads the record with its accumulator settings and adjustment entries, rounds value, and
     * sets it together with the modify time and user. The caller saves the returned object.
     */
    @NotNull
    private DynamicObject dealAccResultData(long accResultId, BigDecimal value) {

        // 取出累加结果单条数据，设置新值后返回
        String fields = "id,resultvalue,modifytime,modifier,acc.datatype.id,acc.dataprecision.id,acc.dataround.id," +
                "currency.amtprecision,adjustentry.adjustamount,adjustentry.adjustdescript,adjustentry.adjusttime," +
                "adjustentry.adjustperson,adjustentry.seq";

        DynamicObject accResult = getAccResultById(accResultId, fields);

        long dataTypeId = accResult.getLong("acc.datatype.id");
        int scale = 0;
        // Example: if the precision gives scale 2 and the round id maps to half-up, 12.345 is
        // stored as 12.35.
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            scale = ItemDataUtils.getScal(accResult.getLong("acc.dataprecision.id"));
        } else {
            // 非数值类型按币别的金额精度处理
            scale = accResult.getInt("currency.amtprecision");
        }

        long dataRoundId = accResult.getLong("acc.dataround.id");
        value = value.setScale(scale, ItemDataUtils.getRoundingMode(dataRoundId));

        accResult.set("resultvalue", value);
        accResult.set("modifytime", new Date());
        accResult.set("modifier", RequestContext.get().getCurrUserId());

        // 如果存在累加调整数据，则清空
        DynamicObjectCollection entryList = accResult.getDynamicObjectCollection("adjustentry");
        if (entryList.size() > 0) {
            entryList.clear();
        }

        String adjustDescript = ResManager.loadKDString("初始化", "AccResultCheckService_1", "swc-hsas-business", new Object[0]);
        // After the clear, the entry collection holds only this row, so seq is fixed at 1 and its
        // amount equals the rounded result value.
        DynamicObject entry = entryList.addNew();
        entry.set("seq", 1);
        entry.set("adjustamount", value);
        entry.set("adjustdescript", adjustDescript);
        entry.set("adjusttime", new Date());
        entry.set("adjustperson", RequestContext.get().getCurrUserId());

        return accResult;
    }
}
