/*
 * Provides static queries and updates around salary approve bills. It loads bills and calculation
 * persons, links pay details to a bill, checks whether a template shows the pay-detail report, and
 * finds bills already built from given calculation results. Its main flow counts, for each salary
 * item, how many calculation table entries hold zero and non-zero values: getItemInfoInCalTable
 * counts one batch of tables, and getApproveBillAccountDTO merges batches for one bill.
 * updateItemAccountDy adds these counts into the bill's hsas_itemaccount record, while
 * saveAdjustedItemAccountDy overwrites them. updateHistoryData rebuilds the counts for every bill
 * whose status is not C, E or F.
 */
package kd.swc.hsas.business.approve;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 薪资单相关的服务类
 *
 */
public class ApproveBillService {

    private static final Log log = LogFactory.getLog(ApproveBillService.class);
    /**
     * Number of calculation table ids handled per batch in getApproveBillAccountDTO, which bounds
     * how many rows a single query returns.
     */
    private static final int DEFAULT_SIZE = 500;

    /**
     * The helper passed in decides which entity is queried. Only the bills whose id is in pkIdList
     * come back, with the listed fields.
     */
    public static DynamicObject[] getApproveBillList(List<Long> pkIdList, SWCDataServiceHelper helper) {
        QFilter filter = new QFilter("id", "in", pkIdList);
        return helper.query("id,billno,billstatus,caltableid,caltask,calpersonid,approvebilltpl,approvebilltplv", new QFilter[]{filter});
    }

    /**
     * Reads the listed status fields of each calculation person whose id is given. Ids that are
     * not found are simply absent from the result.
     */
    public static DynamicObject[] getCalPersonList(List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        return helper.query("id,calresultid,calstatus,paystatus,salarystatus,onholdstatus,caltask", new QFilter[]{filter});
    }

    /**
     * Points every non-abandoned pay detail of the given calculation persons at approveBillId,
     * replacing any earlier bill link. All matches are then written in one update call.
     */
    public static void updatePayDetail(Long approveBillId, List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and("abandonedstatus", "=", Boolean.FALSE);
        DynamicObject[] payDetailArr = helper.query("id,approvebill", new QFilter[]{filter});
        for (DynamicObject payDetailDy : payDetailArr) {
            payDetailDy.set("approvebill", approveBillId);
        }
        helper.update(payDetailArr);
    }

    /**
     * 判断是否有报表显示3-发薪明细
     *
     * @param approveBillTplDy 薪资单生成方案
     * @return 是否有发薪明细
     */
    public static Boolean isPayDetail(DynamicObject approveBillTplDy) {
        // Returns TRUE at the first scheme entry whose referreport is "3". A template with no
        // scheme entries yields FALSE.
        DynamicObjectCollection schemeEntry = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
        for (DynamicObject schemeDy : schemeEntry) {
            String referReport = schemeDy.getString("referreport");
            if ("3".equals(referReport)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 判断是否有报表显示3-发薪明细
     *
     * @param approveBillTplIds 薪资单生成方案ID
     * @return 各方案是否有发薪明细
     */
    public static Map<Long, Boolean> isPayDetail(Set<Long> approveBillTplIds) {
        // Every requested id starts as FALSE, so the result holds one key per id even when the
        // query finds nothing. Only templates matched below are switched to TRUE.
        Map<Long, Boolean> map = approveBillTplIds.stream().collect(Collectors.toMap(id -> id, id -> Boolean.FALSE));
        SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // A filter on an entry field matches a template if any one of its scheme entries refers to
        // report "3".
        QFilter filter = new QFilter("schemeentryentity.referreport", "=", "3");
        filter.and(new QFilter("id", "in", approveBillTplIds));
        DynamicObject[] query = apvSchemeHelper.query("id", new QFilter[]{filter});
        for (DynamicObject dynamicObject : query) {
            map.put(dynamicObject.getLong("id"), Boolean.TRUE);
        }
        return map;
    }

    /**
     * 根据 calPersonId 查询核算结果数据是否已经生成了薪资单
     * 排除状态为E、F的薪资单及预览薪资单
     *
     * @param calPersonIds 核算结果ID
     * @return 已经生成了薪资单的核算结果ID信息
     */
    public static List<CalPersonDTO> queryApproveBillByCalPersonId(List<Long> calPersonIds) {
        List<CalPersonDTO> calPersonList = new ArrayList<>(10);
        // Ids go out in chunks of at most 5000 so that each statement carries a bounded number of
        // bind parameters. For example, 12000 ids run three queries of 5000, 5000 and 2000. An
        // empty input yields no chunks and an empty result.
        List<List<Long>> partition = Lists.partition(calPersonIds, 5000);
        for (List<Long> partitionCalPersonIds : partition) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("T2.FID APPROVE_BILL_ID, T1.FCALPERSONID CAL_PERSON_ID ");
            sql.append("FROM T_HSAS_APPROVEBILLENT T1 ");
            sql.append("LEFT JOIN T_HSAS_APPROVEBILL T2 ON T1.FID = T2.FID ");
            // These conditions on T2 also drop rows where the left join found no bill. Only
            // entries of an existing bill are kept, and only if that bill is outside statuses E
            // and F and its number lacks the PREVIEW_ prefix.
            sql.append("WHERE T2.FBILLSTATUS NOT IN ('E', 'F') ");
            sql.append("AND T2.FBILLNO NOT LIKE 'PREVIEW_%' ");
            // One placeholder is written for the first id and one more for each remaining id. The
            // placeholder count therefore equals the chunk size, and the chunk array binds to them
            // in order.
            sql.append("AND T1.FCALPERSONID IN (?");
            int size = partitionCalPersonIds.size();
            for (int i = 1; i < size; i++) {
                sql.append(", ?");
            }
            sql.append(" ) ");

            DataSet dataSet = SWCDbUtil.queryDataSet("ApproveBillService.",
                    SWCConstants.SWC_ROUETE, sql.toString(), partitionCalPersonIds.toArray());

            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Column 0 is the bill id and column 1 the calculation person id, following
                    // the SELECT order. A person that appears on several bills yields one DTO per
                    // bill.
                    Long approveBillId = row.getLong(0);
                    Long calPersonId = row.getLong(1);
                    CalPersonDTO calPersonDTO = new CalPersonDTO();
                    // The DTO's id carries the bill id, not the calculation person id.
                    calPersonDTO.setId(approveBillId);
                    calPersonDTO.setCalPersonId(calPersonId);
                    calPersonList.add(calPersonDTO);
                }
            } finally {
                // Closing in finally releases the data set even if reading a row throws.
                dataSet.close();
            }
        }

        return calPersonList;
    }

    /**
     * 根据核算结果统计薪资单项的个数
     *
     * @param inputCalTableIds 薪资核算结果ID
     * @return 统计的结果集
     */
    public static ApproveBillAccountDTO getItemInfoInCalTable(Collection<Long> inputCalTableIds) {
        log.info("ApproveBillService.getItemInfoInCalTable: begin to calculate item number.");
        //去重
        Collection<Long> calTableIds = new LinkedHashSet<>(inputCalTableIds);
        long startTime = System.nanoTime();
        //先用默认大小进行构建
        Map<String, ApproveBillSalaryItemDTO> itemInfo = new LinkedHashMap<>(64);
        //总记录数
        int totalSize = calTableIds.size();
        //先初始化大小
        ApproveBillAccountDTO approveBillAccountDTO = new ApproveBillAccountDTO(totalSize, itemInfo);

        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_caltable");
        // Selects the item id, data type, value and proration fields of four entry collections.
        // The enum loop below decides which of these fields apply to each item type.
        String selectFields = "salaryitem.id,salaryitem.datatype.id,hsas_caltableentry.numvalue,hsas_caltableentry.calamountvalue,hsas_caltableentry.slprorationindex,fetchitem.id,fetchitem.datatype.id,hsas_calbcentry.bcnumvalue,hsas_calbcentry.ftprorationindex,supportitem.id,supportitem.datatype.id,hsas_calspentry.spnumvalue,bizitem.id,bizitem.datatype.id,hsas_calbsentry.bsnumvalue,hsas_calbsentry.bscalamountvalue,hsas_calbsentry.bsprorationindex";
        DynamicObject[] calTableDys = helper.query(selectFields, new QFilter("id", "in", calTableIds).toArray());
        // When no table is found, the DTO comes back with an empty item map and its total
        // unchanged.
        if (calTableDys == null || calTableDys.length == 0) {
            log.error("CalApproveBillCreateOp.calSalaryItemAccount: calTableDys is emtpy, cal rule id is {}, and calTableIds is {}", JSONObject.toJSONString(calTableIds));
            return approveBillAccountDTO;
        }
        
        Arrays.stream(calTableDys).forEach(calTableDy -> {
            // Each report item type names one entry collection, and a type whose entry is not a
            // property of the loaded table is skipped.
            for (SalaryRptItemTypeEnum salaryRptItemTypeEnum : SalaryRptItemTypeEnum.values()) {
                //薪资项标签除外
                if (SalaryRptItemTypeEnum.ITEMTAG == salaryRptItemTypeEnum) {
                    continue;
                }
                if (!calTableDy.containsProperty(salaryRptItemTypeEnum.getEntryCode())) {
                    continue;
                }
                DynamicObjectCollection entryEntity = calTableDy.getDynamicObjectCollection(salaryRptItemTypeEnum.getEntryCode());
                if (entryEntity == null || entryEntity.isEmpty()) {
                    continue;
                }
                for (DynamicObject entity : entryEntity) {
                    String prorationIndexCode = salaryRptItemTypeEnum.getProrationIndexCode();
                    // An entry is counted only when its type has no proration index field, or when
                    // the entry has that field with value 0. A missing field or any non-zero index
                    // skips the entry.
                    boolean isInvalid = prorationIndexCode != null
                            && (!entity.containsProperty(prorationIndexCode)
                            || entity.getInt(prorationIndexCode) != 0);
                    if (isInvalid) {
                        continue;
                    }
                    String itemType = salaryRptItemTypeEnum.getItemFieldCode();
                    if (!entity.containsProperty(itemType)) {
                        continue;
                    }
                    String itemIdProp = itemType + ".id";
                    String itemFieldProp = itemType + ".datatype.id";
                    // 获取薪资项信息
                    long itemId = entity.getLong(itemIdProp);
                    long dataTypeId = entity.getLong(itemFieldProp);
                    DataTypeEnum dataTypeEnum = DataTypeEnum.getDataTypeById(dataTypeId);
                    // The key is the item field code followed directly by the item id, so code C
                    // with id 1001 gives "C1001". The same id under different item types therefore
                    // stays separate.
                    String itemKey = salaryRptItemTypeEnum.getItemFieldCode() + itemId;
                    // The first entry seen for a key creates its counter, which carries totalSize
                    // as its total. Later entries with that key reuse the counter.
                    ApproveBillSalaryItemDTO approveBillSalaryItemDTO = itemInfo.computeIfAbsent(itemKey, key ->
                            new ApproveBillSalaryItemDTO(dataTypeId, itemId, salaryRptItemTypeEnum.getItemFieldCode(), totalSize));
                    String valProp = null;

                    // Amount items read the calculated amount field, and numeric items read the
                    // number field. Any other data type is counted as non-zero at once and leaves
                    // valProp null, so the value check below is skipped.
                    switch (dataTypeEnum) {
                        case AMOUNT:
                            valProp = salaryRptItemTypeEnum.getCalAmountFieldCode();
                            break;
                        case NUMBERIC:
                            valProp = salaryRptItemTypeEnum.getNumFieldCode();
                            break;
                        default:
                            //其他数据类型的实体直接统计非零项
                            approveBillSalaryItemDTO.setOtherItemAccount(approveBillSalaryItemDTO.getOtherItemAccount() + 1);
                            break;
                    }
                    // This also skips types that define no value field for this data type, and
                    // entries that lack that field.
                    if (valProp == null || !entity.containsProperty(valProp)) {
                        continue;
                    }
                    BigDecimal itemValue = entity.getBigDecimal(valProp);
                    // compareTo ignores scale, so a value of 0.00 counts as zero just as 0 does.
                    if (BigDecimal.ZERO.compareTo(itemValue) == 0) {
                        //为零项记录个数
                        approveBillSalaryItemDTO.setZeroItemAccount(approveBillSalaryItemDTO.getZeroItemAccount() + 1);
                    } else {
                        //非零项记录个数
                        approveBillSalaryItemDTO.setOtherItemAccount(approveBillSalaryItemDTO.getOtherItemAccount() + 1);
                    }
                }
            }
        });
        // Dividing nanoseconds by one million gives whole milliseconds.
        long costTime = (System.nanoTime() - startTime) / 1000000L;
        log.info("ApproveBillService.getItemInfoInCalTable: end to calculate item number, it cost {} millisecond.", costTime);
        return approveBillAccountDTO;
    }

    /**
     * 计算薪资项的个数
     *
     * @param approveBillAccountDTO 统计对象
     */
    public static void updateItemAccountDy(ApproveBillAccountDTO approveBillAccountDTO) {
        // Nothing is written when there is no DTO or its total is 0, such as for a bill without
        // calculation tables.
        if (approveBillAccountDTO == null || approveBillAccountDTO.getTotalItemAccount() == 0) {
            return;
        }
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_itemaccount");
        // The bill's existing count record is looked up by bill id, and its absence decides
        // between creating and adding.
        DynamicObject itemAccountDy = helper.loadDynamicObject(new QFilter("approvebill", "=", approveBillAccountDTO.getApproveBillId()));
        //不存在则新建统计数据
        if (HRObjectUtils.isEmpty(itemAccountDy)) {
            itemAccountDy = helper.generateEmptyDynamicObject();
            itemAccountDy.set("approvebill", approveBillAccountDTO.getApproveBillId());
            itemAccountDy.set("totalaccount", approveBillAccountDTO.getTotalItemAccount());
            DynamicObjectCollection entryEntity = itemAccountDy.getDynamicObjectCollection("entryentity");
            approveBillAccountDTO.getApproveBillSalaryItemDTOMap().values().forEach(approveBillSalaryItemDTO -> addNewItemId(approveBillAccountDTO.getApproveBillId(), entryEntity, approveBillSalaryItemDTO));
        } else {
            //存在即更新，更新规则为：先在现有的统计项中进行累加，累加完成后再将剩余的待累加项增加到统计项中
            int currBatchSize = approveBillAccountDTO.getTotalItemAccount();
            currBatchSize += itemAccountDy.getInt("totalaccount");
            itemAccountDy.set("totalaccount", currBatchSize);
            //拷贝一份，处理过的项从拷贝中移除，不影响原集合
            Map<String, ApproveBillSalaryItemDTO> tmpItemInfo = new LinkedHashMap<>(approveBillAccountDTO.getApproveBillSalaryItemDTOMap());
            DynamicObjectCollection entryEntity = itemAccountDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntity) {
                String itemFieldCode = entity.getString("itemfieldcode");
                // A row whose stored field code is not one of its properties is skipped and left
                // unchanged.
                if (!entity.containsProperty(itemFieldCode)) {
                    continue;
                }
                long itemId = entity.getLong(itemFieldCode + ".id");
                // The key is built the same way as in getItemInfoInCalTable, so stored rows line
                // up with the newly counted items.
                String itemKey = itemFieldCode + itemId;
                ApproveBillSalaryItemDTO approveBillSalaryItemDTO = tmpItemInfo.get(itemKey);
                if (approveBillSalaryItemDTO == null) {
                    continue;
                }
                // For example, a stored zeroitemnum of 4 plus 3 newly counted zero entries gives
                // 7.
                int otherItemNum = entity.getInt("otheritemnum");
                int zeroItemNum = entity.getInt("zeroitemnum");
                otherItemNum += approveBillSalaryItemDTO.getOtherItemAccount();
                zeroItemNum += approveBillSalaryItemDTO.getZeroItemAccount();
                entity.set("otheritemnum", otherItemNum);
                entity.set("zeroitemnum", zeroItemNum);
                tmpItemInfo.remove(itemKey);
            }
            tmpItemInfo.values().forEach(approveBillSalaryItemDTO -> addNewItemId(approveBillAccountDTO.getApproveBillId(), entryEntity, approveBillSalaryItemDTO));
        }
        // The record is saved in both cases, whether it was newly created or updated.
        SaveServiceHelper.save(new DynamicObject[]{itemAccountDy});
    }

    /**
     * 将ApproveBillSalaryItemDTO转换成DynamicObject并添加到CollectionObject中
     *
     * @param approveBillId 薪资单ID
     * @param entryEntity 统计分录
     * @param approveBillSalaryItemDTO 薪资项统计信息
     */
    private static void addNewItemId(long approveBillId, DynamicObjectCollection entryEntity, ApproveBillSalaryItemDTO approveBillSalaryItemDTO) {
        // A row is added first and removed again if the DTO's field code is not a row property. An
        // invalid code therefore only logs an error and leaves the collection as it was.
        DynamicObject entity = entryEntity.addNew();
        String itemFieldCode = approveBillSalaryItemDTO.getItemFieldCode();
        if (entity.containsProperty(itemFieldCode)) {
            entity.set("itemfieldcode", itemFieldCode);
            // The field named by the code receives the item id, and itemfieldcode records that
            // name so that later readers can rebuild the item key.
            entity.set(itemFieldCode, approveBillSalaryItemDTO.getItemId());
            entity.set("zeroitemnum", approveBillSalaryItemDTO.getZeroItemAccount());
            entity.set("otheritemnum", approveBillSalaryItemDTO.getOtherItemAccount());
        } else {
            log.error("CalApproveBillCreateOp.updateItemAccountDy: entityCode error, approveBillId is {}, and approveBillSalaryItemDTO value is {}", approveBillId, JSONObject.toJSONString(approveBillSalaryItemDTO));
            entryEntity.remove(entity);
        }
    }

    /**
     * 保存调整后的薪资项统计，以传入的统计结果覆盖已有的统计数据
     *
     * @param approveBillAccountDTO 统计对象信息
     */
    public static void saveAdjustedItemAccountDy(ApproveBillAccountDTO approveBillAccountDTO) {
        // Unlike updateItemAccountDy, these counts replace the stored values. A bill that has no
        // count record is left without one.
        if (approveBillAccountDTO == null) {
            return;
        }
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_itemaccount");
        DynamicObject itemAccountDy = helper.loadDynamicObject(new QFilter("approvebill", "=", approveBillAccountDTO.getApproveBillId()));
        if (HRObjectUtils.isEmpty(itemAccountDy)) {
            return;
        }
        // The total is overwritten, not added to.
        itemAccountDy.set("totalaccount", approveBillAccountDTO.getTotalItemAccount());
        DynamicObjectCollection entryEntity = itemAccountDy.getDynamicObjectCollection("entryentity");
        //记录所有待更新数据行
        Map<String, ApproveBillSalaryItemDTO> tmpApproveBillSalaryItemDTOMap = new LinkedHashMap<>(approveBillAccountDTO.getApproveBillSalaryItemDTOMap());
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject entity = iterator.next();
            String itemFieldCode = entity.getString("itemfieldcode");
            // Rows whose field code is unusable are logged and kept as they are, without being
            // deleted.
            if (!entity.containsProperty(itemFieldCode)) {
                log.error("CalApproveBillCreateOp.saveAdjustedItemAccountDy: itemFieldCode error, approveBillId is {}, and itemFieldCode value is {}", approveBillAccountDTO.getApproveBillId(), itemFieldCode);
                continue;
            }
            long itemId = entity.getLong(itemFieldCode + ".id");
            String itemKey = itemFieldCode + itemId;
            // remove both fetches the counts and marks the item as handled, so whatever remains
            // afterwards is exactly the set of items without a row.
            ApproveBillSalaryItemDTO approveBillSalaryItemDTO = tmpApproveBillSalaryItemDTOMap.remove(itemKey);
            if (approveBillSalaryItemDTO != null) {
                //如果存在则更新
                entity.set("otheritemnum", approveBillSalaryItemDTO.getOtherItemAccount());
                entity.set("zeroitemnum", approveBillSalaryItemDTO.getZeroItemAccount());
            } else {
                //统计结果中不存在的项删除
                iterator.remove();
            }
        }

        //不存在的重新增加
        tmpApproveBillSalaryItemDTOMap.values().stream()
                .filter(Objects::nonNull)
                .forEach(approveBillSalaryItemDTO -> addNewItemId(approveBillAccountDTO.getApproveBillId(), entryEntity, approveBillSalaryItemDTO));
        SaveServiceHelper.save(new DynamicObject[]{itemAccountDy});
    }

    /**
     * 更新所有未完成的薪资单中的薪资项个数
     */
    public static void updateHistoryData() {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_approvebill");
        // Selects every bill whose status is not C, E or F, together with the calculation table id
        // of each entry.
        QFilter filter = new QFilter("billstatus", "not in", new String[]{"C", "E", "F"});
        DynamicObject[] approveBillDys = helper.query("id,calentryentity.caltableid", filter.toArray());
        if (approveBillDys == null || approveBillDys.length == 0) {
            return;
        }
        log.info("ApproveBillService.updateHistoryData: begin to calculate item number.");
        long startTime = System.nanoTime();
        for (DynamicObject approveBillDy : approveBillDys) {
            // The counts are recomputed from the bill's own calculation tables.
            ApproveBillAccountDTO approveBillAccountDTO = getApproveBillAccountDTO(approveBillDy);
            HRBaseServiceHelper itemAccountHelper = HRBaseServiceHelper.create("hsas_itemaccount");
            // Deleting the old record first makes updateItemAccountDy take its create path. The
            // counts are thus rebuilt instead of being added to the stored ones, and a bill whose
            // new total is 0 ends up with no record.
            itemAccountHelper.deleteByFilter(new QFilter("approvebill", "=", approveBillAccountDTO.getApproveBillId()).toArray());
            updateItemAccountDy(approveBillAccountDTO);
        }
        long costTime = (System.nanoTime() - startTime) / 1000000L;
        log.info("ApproveBillService.updateHistoryData: end to calculate item number, it cost {} millisecond.", costTime);
    }

    public static ApproveBillAccountDTO getApproveBillAccountDTO(DynamicObject approveBillDy) {
        // A null bill gives an empty DTO built by the no-argument constructor.
        if (approveBillDy == null) {
            return new ApproveBillAccountDTO();
        }
        DynamicObjectCollection approveDyEntryDyCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
        // Ids of 0 or below are dropped. The bill's total is the count of the remaining ids.
        List<Long> calTableIds = approveDyEntryDyCollection.stream().map(entry -> entry.getLong("caltableid")).filter(id -> id > 0).collect(Collectors.toList());
        ApproveBillAccountDTO approveBillAccountDTO = new ApproveBillAccountDTO(calTableIds.size(), new LinkedHashMap<>(64));
        approveBillAccountDTO.setApproveBillId(approveBillDy.getLong("id"));
        //分页查询，每页一定条数，减少SQL查询时返回数据占用过多的内存
        List<List<Long>> partitionIds = Lists.partition(calTableIds, DEFAULT_SIZE);
        for (List<Long> subPartitionIds : partitionIds) {
            ApproveBillAccountDTO subApproveBillAccountDTO = getItemInfoInCalTable(subPartitionIds);
            subApproveBillAccountDTO.getApproveBillSalaryItemDTOMap().forEach((itemKey, itemDTO) -> {
                // Batch results are merged by item key. A key new to the bill gets a counter
                // carrying the bill's total, and each batch's counts are then added, so 3 zero
                // entries in one batch and 2 in the next give 5.
                ApproveBillSalaryItemDTO approveBillSalaryItemDTO = approveBillAccountDTO.getApproveBillSalaryItemDTOMap().computeIfAbsent(itemKey, key -> new ApproveBillSalaryItemDTO(itemDTO.getDataTypeId(), itemDTO.getItemId(), itemDTO.getItemFieldCode(), approveBillAccountDTO.getTotalItemAccount()));
                int zeroAccount = approveBillSalaryItemDTO.getZeroItemAccount() + itemDTO.getZeroItemAccount();
                approveBillSalaryItemDTO.setZeroItemAccount(zeroAccount);
                int otherAccount = approveBillSalaryItemDTO.getOtherItemAccount() + itemDTO.getOtherItemAccount();
                approveBillSalaryItemDTO.setOtherItemAccount(otherAccount);
            });
        }
        return approveBillAccountDTO;
    }

    /**
     * 薪资单生成方案是否有启用保留
     *
     * @param approveBillTpl 生成方案
     * @return 是否有启用保留
     */
    public static boolean getApproveBillTplIsOnHold(DynamicObject approveBillTpl){
        // A missing template counts as not on hold.
        if(approveBillTpl==null) return false;
        return approveBillTpl.getBoolean("isonhold");
    }

}
