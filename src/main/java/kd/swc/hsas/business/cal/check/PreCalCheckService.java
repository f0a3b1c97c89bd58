/*
 * Turns the persons of one calculation record into calculation batches, grouped by calculation
 * mode. handlePreTaxCal asks the given splitter to sort person ids into mode groups. Each
 * non-empty group is cut into chunks; each chunk gets a reserved batch id and a batch row, and its
 * person ids and type are cached in the record's application cache under that id. Alongside,
 * progress counters are seeded in a second cache keyed by the record id. The batch rows, the batch
 * id strings and the detail rows filled by the splitter are handed back in one map.
 */
package kd.swc.hsas.business.cal.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalModeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;

public class PreCalCheckService {
    private static final Log logger = LogFactory.getLog(PreCalCheckService.class);

    /**
     * Only passed on to the splitter.
     */
    private Long calTaskId;

    /**
     * Keys both caches and every batch row. It is unboxed when batches are built, so it must not
     * be null.
     */
    private Long calRecordId;

    public PreCalCheckService(Long calTaskId, Long calRecordId) {

        this.calRecordId = calRecordId;
        this.calTaskId = calTaskId;
    }

    /**
     * Returns a map with "calBatchDataList", "calBatchIdList" and "calDetailList". Groups are
     * processed in the order after-tax, pull-tax, calculate, only-pre-tax, push-tax, which fixes
     * the order of the returned batches.
     */
    public Map<String, Object> handlePreTaxCal(DynamicObject[] calPersonArray,
                                               Map<String, String> calModeMap, boolean openTaxCal, CalPersonSplit split) {
        logger.info("handlePreTaxCal begin");
        Map<String, Object> resultMap = new HashMap<>(16);
        // Handed to the splitter, which fills it; it is returned unchanged by this method.
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();

        Map<String, List<Long>> calModeGroupIdListMap = split
                .splitCalPersonByCalMode(calPersonArray, calModeMap, calDetailList,
                        openTaxCal, calTaskId, calRecordId);
        // A group absent from the splitter's map comes back null and is skipped by the emptiness
        // checks below.
        List<Long> calOrReCalIdList = calModeGroupIdListMap.get("calOrReCalIdList");
        List<Long> onlyPreCalIdList = calModeGroupIdListMap.get("onlyPreCalIdList");
        List<Long> pushTaxIdList = calModeGroupIdListMap.get("pushTaxIdList");
        List<Long> afterCalIdList = calModeGroupIdListMap.get("afterCalIdList");
        List<Long> pullTaxIdList = calModeGroupIdListMap.get("pullTaxIdList");
        logger.info("PreCalCheckService_calModeGroupIdListMap:{}", calModeGroupIdListMap.toString());

        DynamicObjectCollection calBatchDataList = new DynamicObjectCollection();

        List<String> calBatchIdList = new ArrayList<>(10);

        // Batch payloads go into this cache; progress counters go into the separate progress
        // cache.
        ISWCAppCache appCache = SWCAppCache
            .get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        ISWCAppCache calProgressAppCache = SWCAppCache.get(
            String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
        // After-tax persons count toward both the pre-tax and the tax progress keys. Pull-tax and
        // push-tax groups count toward the pre-tax key only. The calculate group records no
        // progress here.
        if (!CollectionUtils.isEmpty(afterCalIdList)) {
            addCalBatchData(afterCalIdList, calBatchDataList, appCache, calRecordId,
                "afterTaxCal", calBatchIdList);
            FormulaCacheUtils.updateProgress(calProgressAppCache, afterCalIdList.size(), 0, 0,
                String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId));
            FormulaCacheUtils.updateProgress(calProgressAppCache, afterCalIdList.size(), 0, 0,
                String.format(Locale.ROOT, "tax_cal_progress_%s", calRecordId));
        }

        if (!CollectionUtils.isEmpty(pullTaxIdList)) {
            addCalBatchData(pullTaxIdList, calBatchDataList, appCache, calRecordId, "pullTax",
                calBatchIdList);
            FormulaCacheUtils.updateProgress(calProgressAppCache, pullTaxIdList.size(), 0, 0,
                String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId));
        }

        // With tax calculation on, the plain calculate group runs as "preTaxCal". Both "cal" and
        // "preTaxCal" map to the CAL mode in getCalMode.
        if (!CollectionUtils.isEmpty(calOrReCalIdList)) {
            String calType = "cal";
            if (openTaxCal) {
                calType = "preTaxCal";
            }
            addCalBatchData(calOrReCalIdList, calBatchDataList, appCache, calRecordId, calType,
                calBatchIdList);
        }
        if (!CollectionUtils.isEmpty(onlyPreCalIdList)) {
            addCalBatchData(onlyPreCalIdList, calBatchDataList, appCache, calRecordId,
                "onlyPreTaxCal", calBatchIdList);
            addTypeCalProgress(onlyPreCalIdList, calProgressAppCache);
        }
        if (!CollectionUtils.isEmpty(pushTaxIdList)) {
            addCalBatchData(pushTaxIdList, calBatchDataList, appCache, calRecordId, "taxCal",
                calBatchIdList);
            FormulaCacheUtils.updateProgress(calProgressAppCache, pushTaxIdList.size(), 0, 0,
                String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId));
        }
        resultMap.put("calBatchDataList", calBatchDataList);
        resultMap.put("calBatchIdList", calBatchIdList);
        resultMap.put("calDetailList", calDetailList);
        logger.info("handlePreTaxCal end");
        return resultMap;
    }

    /**
     * 统计只预算的人数
     * 
     * @param onlyPreCalIdList
     * @param calProgressAppCache
     */
    private void addTypeCalProgress(List<Long> onlyPreCalIdList, ISWCAppCache calProgressAppCache) {
        // Reads the existing count map so that counts stored under other keys survive. Only
        // "onlyPreCalCount" is overwritten, and then the whole map is written back.
        Map<String, Integer> typeCountMap = (Map) calProgressAppCache.get(
            String.format(Locale.ROOT, "cal_type_count_progress_%s", calRecordId),
            Map.class);
        if (typeCountMap == null) {
            typeCountMap = new HashMap<>(16);
        }
        typeCountMap.put("onlyPreCalCount", onlyPreCalIdList.size());
        calProgressAppCache.put(
            String.format(Locale.ROOT, "cal_type_count_progress_%s", calRecordId),
            typeCountMap);
    }

    /**
     * Maps a batch type to its calculation mode code. Any unlisted type, including "cal", falls
     * back to CAL.
     */
    private String getCalMode(String calType) {
        String calMode = null;
        switch (calType) {
            case "preTaxCal":
                calMode = CalModeEnum.CAL.getCode();
                break;
            case "onlyPreTaxCal":
                calMode = CalModeEnum.ONLYPRECAL.getCode();
                break;
            case "taxCal":
                calMode = CalModeEnum.PUSHTAX.getCode();
                break;
            case "pullTax":
                calMode = CalModeEnum.PULLTAX.getCode();
                break;
            case "afterTaxCal":
                calMode = CalModeEnum.AFTERCAL.getCode();
                break;
            default:
                calMode = CalModeEnum.CAL.getCode();
                break;
        }
        return calMode;
    }

    /**
     * Each chunk becomes one batch. With a split count of 500, for instance, 1200 ids give chunks
     * of 500, 500 and 200, which means three reserved ids and three batch rows.
     */
    private void addCalBatchData(List<Long> calPersonIdList,
                                 DynamicObjectCollection calBatchDataList, ISWCAppCache appCache, final long calRecordId,
                                 final String calType, List<String> calBatchIdList) {
        List<List<Long>> splitCalPersonIdList =
            SWCListUtils.split(calPersonIdList, CalHelper.getSplitCount());
        // Ids for the batch table are reserved in one call, one per chunk, and consumed in chunk
        // order through index.
        long[] calBatchIdArray = getCalBatchPkId(splitCalPersonIdList.size());
        String calMode = getCalMode(calType);
        int index = 0;
        Map<String, Object> calBatchMap = null;
        for (List<Long> tempIdList : splitCalPersonIdList) {
            long calBatchId = calBatchIdArray[index];
            // Every batch row gets the chunk size, the mode from getCalMode and the fixed flag
            // "1".
            calBatchDataList.add(CalTableCalHelper.buildCalBatchObj(calRecordId, tempIdList.size(),
                calBatchId, "1", calMode));
            calBatchIdList.add(String.valueOf(calBatchId));
            calBatchMap = new HashMap<>(3);
            calBatchMap.put("calPersonIdList", tempIdList);
            calBatchMap.put("calType", calType);
            // Stored as "calbatch_<batchId>" so a batch can later be resolved to its person ids
            // and type. The same id, as a string, is added to calBatchIdList.
            appCache.put(String.format(Locale.ROOT, "calbatch_%s", calBatchId), calBatchMap);
            index++;
        }
    }

    private long[] getCalBatchPkId(int count) {
        long[] calBatchIdArray = DB.genLongIds("t_hsas_calbatch", count);
        return calBatchIdArray;
    }

}
