/*
 * Sets up and dispatches the push of attendance data into payroll integration. The constructor
 * reads the "wtcinte" salary parameter and checks that integration is on and that mapping schemes
 * exist, recording a failure state instead of throwing. dispatchTask then reuses or creates a
 * summary log for the batch version, splits its file count into batch logs once, and hands message
 * publishing to a pool task. It returns a success/errorCode/message map before any message is
 * sent. Repeated calls with one batch version create no duplicate logs but submit a new task each
 * time.
 */
package kd.swc.hsas.business.attintegrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attintegrate.enums.OperationType;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.enums.AttDataTypeEnum;
import kd.swc.hsbp.common.enums.BizDataSrcSystemEnum;
import kd.swc.hsbp.common.enums.GlobalAttRecordStateEnum;
import kd.swc.hsbp.common.enums.IntegrationProcessStateEnum;
import kd.swc.hsbp.common.enums.IntegrationStatusEnum;
import kd.swc.hsbp.common.enums.MessageStateEnum;
import kd.swc.hsbp.common.enums.WriteBackStateEnum;

/**
 * 推送薪酬集成考勤数据管理类
 */
public class AttIntegrateManager {
    private static final Log logger = LogFactory.getLog(AttIntegrateManager.class);

    private SWCDataServiceHelper summaryLogService = new SWCDataServiceHelper("hsas_attintegsumlog");

    private SWCDataServiceHelper batchLogService = new SWCDataServiceHelper("hsas_attintegbatchlog");

    private SWCDataServiceHelper integMapScmService = new SWCDataServiceHelper("hsbs_attintegmapscm");

    private SWCDataServiceHelper newIntegMapScmService = new SWCDataServiceHelper("hsbs_attintegmapscmnew");

    /**
     * Files per batch log: 100 for detail attendance data, 1000 otherwise; see createBatchLog.
     */
    private static final Integer INTEGRATE_FILE_BATCH_SIZE_FOR_DETAIL = 100;

    private static final Integer INTEGRATE_FILE_BATCH_SIZE = 1000;

    /**
     * Set by init; when false, dispatchTask returns globalErrorEnum's result without reading or
     * writing any log.
     */
    private boolean initSuccess = true;

    private boolean asyncModel = true;

    /**
     * Integration scheme read from the parameter, defaulting to scheme three. It decides which
     * mapping check runs, whether dataType "2" is accepted, and the summary log's storepage value.
     */
    private Integer attScheme;

    /**
     * 全局失败枚举
     */
    private GlobalAttRecordStateEnum globalErrorEnum = null;

    public AttIntegrateManager() {
        init();
    }

    public void setAsyncModel(boolean asyncModel) {
        this.asyncModel = asyncModel;
    }

    private void init() {
        long beginTime = System.currentTimeMillis();
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        Boolean enableWtcInte = (Boolean) paramMap.get("enableWtcInte");
        attScheme = (Integer) paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);

        List<Map<String, Object>> mapRuleList = (List<Map<String, Object>>) paramMap.get("mapRuleList");

        // With integration off or scheme two, every later dispatch gets
        // DISENABLE_ATT_INTEGRATE_MAP_SCHEME and the mapping checks are skipped.
        if (!enableWtcInte || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(attScheme)) {
            logger.warn("enableWtcInte is close or scheme is secound");
            globalErrorEnum = GlobalAttRecordStateEnum.DISENABLE_ATT_INTEGRATE_MAP_SCHEME;
            initSuccess = false;
            return;
        }

        // Scheme one checks the new mapping schemes named by the parameter's rules; any scheme
        // other than one and two checks the older enabled mapping schemes.
        if (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(attScheme)) {
            checkInitForAttBizData(mapRuleList);
        } else {
            checkInitForBizData();
        }

        long cost = System.currentTimeMillis() - beginTime;
        // Integer division logs whole seconds, so a 1500 ms init is logged as 1.
        logger.info("AttIntegrateManager.init,cost time is {} s", cost / 1000);
    }

    private void checkInitForAttBizData(List<Map<String, Object>> mapRuleList) {
        // Looks only for schemes whose id appears as a rule's attintegmapscm value. Finding at
        // least one passes, without regard to their enable or status fields.
        DynamicObject[] schemes = newIntegMapScmService.query("id,org.id,sumentryentity.sumattitem,sumentryentity.sumattbizitem,detailentryentity.detailattitem,detailentryentity.detailattbizitem,itemscope,enable,status",
                new QFilter[]{new QFilter("id", "in", mapRuleList.stream().map(mapRule -> mapRule.get("attintegmapscm")).collect(Collectors.toSet()))});
        if (schemes.length == 0) {
            logger.warn("hsbs_attintegmapscmnew data is empty");
            globalErrorEnum = GlobalAttRecordStateEnum.ATT_INTEGRATE_MAP_SCHEME_NOT_MATCH;
            initSuccess = false;
        }
    }

    private void checkInitForBizData() {
        // Passes if at least one mapping scheme has enable = "1", whatever its org or country.
        DynamicObject[] result = integMapScmService.query("org,country,attperiod,calperiodtype,matchtype,attitem,bizitem",
                new QFilter[]{new QFilter("enable", "=", "1")});
        if (result.length == 0) {
            logger.warn("hsbs_attintegmapscm data is empty");
            globalErrorEnum = GlobalAttRecordStateEnum.ATT_INTEGRATE_MAP_SCHEME_NOT_MATCH;
            initSuccess = false;
        }
    }

    /**
     * Returns as soon as the publish task is submitted, so the task's outcome is not reported
     * here. fileCount is used only when no summary log exists yet.
     */
    public Map<String, Object> dispatchTask(String batchVersionId, int fileCount, Long operator, String dataType) {
        if (!initSuccess) {
            return getGlobalAttRecordStateResult(globalErrorEnum);
        }

        // dataType "2" is rejected under scheme three with ATT_DATA_NOT_SUPPORT before any log is
        // read or written.
        if (WtcInteCfgConstants.FIELD_SCHEME_THREE.equals(attScheme) && "2".equals(dataType)) {
            logger.warn("scheme 3 cannot collect detail data");
            return getGlobalAttRecordStateResult(GlobalAttRecordStateEnum.ATT_DATA_NOT_SUPPORT);
        }

        // 根据批次号和操作类型查询汇总日志
        DynamicObject summaryLog = summaryLogService.queryOne("id,batchversionid,filequantity,processstate,writebackstate,attdatatype,storepage",
                new QFilter[]{new QFilter("batchversionid", "=", batchVersionId), new QFilter("operationtype", "=", OperationType.PUSH.getCode())});
        // An existing summary log is reused as is and keeps its stored filequantity even if this
        // call's fileCount differs; a new one needs a non-zero fileCount.
        if (summaryLog == null) {
            if (fileCount == 0) {
                logger.warn("fileCount is zero,batchVersionId={}", batchVersionId);
                throw new KDBizException("fileCount is zero");
            }
            // 初始化考勤数据集成汇总日志
            summaryLog = initSummaryLog(batchVersionId, operator, OperationType.PUSH.getCode(), fileCount, dataType);
            summaryLogService.saveOne(summaryLog);
        }

        // 创建考勤数据集成批次日志
        DynamicObject[] existingBatchLogs = batchLogService.query("id",
                new QFilter[]{new QFilter("attintegsumlog", "=", summaryLog.getLong("id"))});
        // Batch logs are created only when the summary log has none, so a repeated dispatch
        // doesn't split the files again.
        if (existingBatchLogs.length == 0) {
            DynamicObject[] batchLogs = createBatchLog(summaryLog, operator);
            batchLogService.save(batchLogs);
        }

        // 提交线程池任务批量发送考勤数据集成的消息
        SWCThreadPoolFactory.getAttIntegrateThreadPool().submit(new AttIntegrateBatchMsgPublishTask(RequestContext.get()));

        return getGlobalAttRecordStateResult(GlobalAttRecordStateEnum.SUCCESS);
    }

    /**
     * 创建考勤数据集成批次日志
     *
     * @param summaryLog 考勤数据集成汇总日志
     * @param operatorId 操作人id
     * @return 批次日志数组
     */
    private DynamicObject[] createBatchLog(DynamicObject summaryLog, Long operatorId) {
        // Splits the files into consecutive zero-based, inclusive index ranges of batchSize each,
        // with the last range possibly shorter.
        int batchSize = AttDataTypeEnum.DETAIL.getCode().equals(summaryLog.getString("attdatatype")) ? INTEGRATE_FILE_BATCH_SIZE_FOR_DETAIL : INTEGRATE_FILE_BATCH_SIZE;
        int fileCount = summaryLog.getInt("filequantity");
        List<DynamicObject> batchLogList = new ArrayList<>(fileCount / batchSize + 1);
        int i = 0;
        // With 2500 files and size 1000 the ranges are 0-999, 1000-1999 and 2000-2499; then begin
        // 2500 > end 2499 ends the loop. With 0 files the first pass has begin 0 > end -1, so no
        // batch log is made.
        while (i <= fileCount) {
            int begin = i;
            int end = Math.min(begin + batchSize, fileCount) - 1;
            i = end + 1;
            if (begin > end) {
                break;
            }
            DynamicObject batchLog = batchLogService.generateEmptyDynamicObject();
            batchLog.set("attintegsumlog", summaryLog.getLong("id"));
            batchLog.set("startindex", begin);
            batchLog.set("endindex", end);
            // New batches start pending on message, processing and write-back. The creator set
            // here becomes the creatorId that the publish task sends.
            batchLog.set("msgstate", MessageStateEnum.PENDING.getCode());
            batchLog.set("processstate", IntegrationProcessStateEnum.PENDING.getCode());
            batchLog.set("writebackstate", WriteBackStateEnum.INCOMPLETE.getCode());
            batchLog.set("creator", operatorId);
            batchLogList.add(batchLog);
        }
        return batchLogList.toArray(new DynamicObject[0]);
    }

    /**
     * 考勤数据集成汇总日志填充
     *
     * @param batchVersionId 批次号
     * @param operator       操作人id
     * @param operationType  操作类型
     * @param fileCount      文件数
     * @param dataType       考勤数据类型
     * @return 汇总日志对象
     */
    private DynamicObject initSummaryLog(String batchVersionId, Long operator, String operationType, int fileCount, String dataType) {
        DynamicObject logObj = summaryLogService.generateEmptyDynamicObject();
        // The number is generated from the entity's code rule on the fresh object.
        logObj.set("number", CodeRuleHelper.getNumber(logObj, null));
        logObj.set("frontendsystem", BizDataSrcSystemEnum.WTC.getCode());
        logObj.set("createtime", new Date());
        logObj.set("creator", operator);
        logObj.set("operationtype", operationType);
        logObj.set("integrationstatus", IntegrationStatusEnum.RUNNING.getCode());
        logObj.set("batchversionid", batchVersionId);
        logObj.set("filequantity", fileCount);
        logObj.set("processstate", IntegrationProcessStateEnum.PENDING.getCode());
        logObj.set("writebackstate", WriteBackStateEnum.INCOMPLETE.getCode());
        logObj.set("attdatatype", dataType);
        logObj.set("storepage", WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(attScheme) ? "1" : "0");
        return logObj;
    }

    /**
     * Builds the map dispatchTask returns: the success flag comes from the enum, and errorCode and
     * message come from its status enum.
     */
    private Map<String, Object> getGlobalAttRecordStateResult(GlobalAttRecordStateEnum stateEnum) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", stateEnum.isSuccess());
        result.put("errorCode", stateEnum.getStatusEnum().getCode());
        result.put("message", stateEnum.getStatusEnum().getDesc());
        return result;
    }
}
