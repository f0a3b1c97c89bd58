/*
 * Generates pay settings for salary files, either in the background or on the calling thread, and
 * reports the result per person. Person IDs are first resolved to current-version salary file
 * rows, optionally narrowed by data-rule permission filters. The file IDs are then handed to
 * PaySettingBatchThread, which runs on a thread pool with a record ID or inline through synRun.
 * The person-level SDK entry maps the thread's success IDs and error list back onto persons and
 * marks persons with no salary file as NOT_SALARY_FILE failures. The UI path stores a progress
 * entry and a lock flag in the "hsas" app cache keyed by page ID, creates a background task and
 * opens a modal progress form before starting the async update, and it passes the same page ID as
 * the record ID to the task, the form and the thread.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateSdkResultDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.thread.PaySettingBatchThread;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * @description 计薪发放设置生成服务
 */
public class UpdatePaySettingService {

    private static final Log logger = LogFactory.getLog(UpdatePaySettingService.class);

    /**
     * 入参键：人员ID列表、是否校验权限、是否手动更新银行卡
     */
    private static final String PERSONIDLIST = "personIdList";
    private static final String ISVERIFYPERM = "isVerifyPerm";
    private static final String ISHANDUPDATEBANKCARD = "isHandUpdateBankCard";

    /**
     * @param salaryFileIds 薪资档案ID
     * @param recordId 进度记录ID
     * @description 生成计薪发放设置-异步
     */
    public void updatePaySetting(List<Long> salaryFileIds, String recordId,
                                 Boolean isHandUpdateBankCard) {
        // The context is read here on the caller's thread and given to the batch thread, so the
        // worker runs with the caller's request context rather than that of a pool thread.
        RequestContext requestContext = RequestContext.get();
        // Submits a one-shot task and returns at once without waiting, so this caller gets no
        // result or error back from the update.
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_UPDATE_PAY_SETTING_ASYNC",
                new PaySettingBatchThread(requestContext, recordId, salaryFileIds,
                        isHandUpdateBankCard));
    }


    /**
     * 生成计薪发放设置-同步
     */
    public UpdatePaySettingResult synUpdatePaySetting(List<Long> salaryFileIds,
                                                      Boolean isHandUpdateBankCard) {
        RequestContext requestContext = RequestContext.get();
        PaySettingBatchThread thread = new PaySettingBatchThread(requestContext, salaryFileIds, isHandUpdateBankCard);
        // Runs the same batch logic inline and returns its success IDs and error list directly.
        return thread.synRun();
    }

    /**
     * 生成计薪发放设置-同步
     */
    public UpdatePaySettingResult synUpdatePaySetting(List<Long> personIdList,
                                                      Boolean isVerifyPerm,
                                                      Boolean isHandUpdateBankCard) {
        // Persons with no matching salary file are dropped silently here, unlike
        // synUpdatePersonPaySetting, which reports them as failures.
        DynamicObjectCollection salaryFileCol = getSalaryFileColByPersonId(personIdList, isVerifyPerm);
        return synUpdatePaySetting(salaryFileCol.stream()
                .map(data -> data.getLong("id"))
                .collect(Collectors.toList()), isHandUpdateBankCard);
    }

    /**
     * 更新计薪发放设置-同步
     *
     * @param param 参数
     *              - personIdList 人员id列表
     *              - isVerifyPerm 是否校验权限
     *              - isHandUpdateBankCard 是否手动更新银行卡
     * @return 生成结果
     */
    public ApiResult synUpdatePersonPaySetting(Map<String, Object> param) {
        // Each missing key falls back to a default: an empty list, or FALSE for both flags. A key
        // that is present with a null value yields null, which is why the list is null-checked
        // below.
        List<Long> personIdList = (List<Long>) param.getOrDefault(PERSONIDLIST, new ArrayList<>());
        Boolean isVerifyPerm = (Boolean) param.getOrDefault(ISVERIFYPERM, Boolean.FALSE);
        Boolean isHandUpdateBankCard = (Boolean) param.getOrDefault(ISHANDUPDATEBANKCARD, Boolean.FALSE);
        // An empty request is rejected before any query runs, and the failure message is returned
        // to the caller as is.
        if (personIdList == null || personIdList.isEmpty()) {
            return ApiResult.fail("personIdList is empty");
        }
        // 获取薪资档案Map， salaryFileId->personId
        Map<Long, Long> salaryFilePersonIdMap = getSalaryFilePersonIdMap(personIdList, isVerifyPerm);
        // Keyed by salary file ID so that the success IDs and error entries, which carry only file
        // IDs, can be matched back to a person.
        Map<Long, UpdateSdkResultDTO> salaryFileUpdateMap = new HashMap<>(salaryFilePersonIdMap.size());
        Set<Long> personIdSet = new HashSet<>(personIdList);
        List<UpdateSdkResultDTO> resultList = new ArrayList<>(salaryFilePersonIdMap.size());
        // Removing each matched person leaves only the persons with no salary file in personIdSet.
        // For example, persons [1,2,3] with files {10→1, 11→1, 12→2} leave {3}. A person with two
        // files gets one DTO per file.
        salaryFilePersonIdMap.forEach((salaryFileId, personId) -> {
            UpdateSdkResultDTO resultDTO = UpdateSdkResultDTO.getInstance(personId, salaryFileId);
            salaryFileUpdateMap.put(salaryFileId, resultDTO);
            personIdSet.remove(personId);
        });
        // 更新发放设置
        UpdatePaySettingResult updatePaySettingResult = synUpdatePaySetting(new ArrayList<>(salaryFilePersonIdMap.keySet()), isHandUpdateBankCard);
        // 处理结果
        List<Long> successSalaryFileIdList = updatePaySettingResult.getSuccessSalaryFileIdList();
        List<UpdateErrorResult> errorList = updatePaySettingResult.getErrorList();
        // A success ID that is not in the map is ignored, so only files queried here can be
        // flagged as successful.
        successSalaryFileIdList.forEach(salaryFileId -> {
            UpdateSdkResultDTO resultDTO = salaryFileUpdateMap.get(salaryFileId);
            if (resultDTO != null) {
                resultDTO.setUpdateSuccess(Boolean.TRUE);
            }
        });
        // Copies the enum's external code (for example "40005" for NOT_MATCH_RULE) and the
        // recorded reason text onto the person's DTO.
        errorList.forEach(error -> {
            Long salaryFileId = error.getSalaryFileId();
            UpdateSdkResultDTO resultDTO = salaryFileUpdateMap.get(salaryFileId);
            if (resultDTO != null) {
                UpdatePaySettingErrorEnum errorEnum = error.getErrorEnum();
                resultDTO.setErrorCode(errorEnum.getErrorEnum());
                resultDTO.setErrorMsg(error.getErrorReason());
            }
        });
        // 无薪资档案的人员记为失败
        resultList.addAll(salaryFileUpdateMap.values());
        // Each remaining person gets a DTO with a null salary file ID and code "40001", so the
        // response has one entry for every requested person who has no file.
        personIdSet.forEach(personId -> {
            UpdateSdkResultDTO result = UpdateSdkResultDTO.getInstance(personId, null);
            result.setErrorCode(UpdatePaySettingErrorEnum.NOT_SALARY_FILE.getErrorEnum());
            result.setErrorMsg(UpdatePaySettingErrorEnum.NOT_SALARY_FILE.getDesc());
            resultList.add(result);
        });
        // 返回结果
        JSONObject data = new JSONObject();
        // The caller reads every per-person outcome, successes and failures alike, from this
        // single "resultList" key.
        data.put("resultList", resultList);
        return ApiResult.success(data);
    }

    /**
     * 根据人员ID获取薪资档案
     *
     * @param personIdList 人员ID
     * @param isVerifyPerm 校验权限
     */
    private DynamicObjectCollection getSalaryFileColByPersonId(List<Long> personIdList, Boolean isVerifyPerm) {
        // Queries the salary file entity hsas_salaryfile.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        List<QFilter> filterList = new ArrayList<>(10);
        // Matches only files of the given persons that are the current version, so history
        // versions never reach the update.
        QFilter filter = new QFilter("person.id", "in", personIdList);
        filterList.add(filter);
        filterList.add(new QFilter("iscurrentversion", "=", "1"));
        // 数据规则权限过滤
        if (isVerifyPerm) {
            // Data-rule filters are added only when isVerifyPerm is true.
            List<QFilter> dataRuleFilter = SWCPermissionServiceHelper
                    .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                            "hsas_salaryfile",
                            "2=R55S=NFOZB");
            // A null rule list returns an empty collection without querying. In the SDK path every
            // requested person is then reported as NOT_SALARY_FILE.
            if (dataRuleFilter == null) {
                return new DynamicObjectCollection();
            }
            filterList.addAll(dataRuleFilter);
        }
        // Only id and person.id are selected, which are the only fields that both callers read.
        return helper.queryOriginalCollection("id,person.id", filterList.toArray(new QFilter[0]));
    }

    /**
     * 获取薪资档案Map
     *
     * @param isVerifyPerm 是否校验权限
     * @return salaryFileId->personId
     */
    public Map<Long, Long> getSalaryFilePersonIdMap(List<Long> personIdList, Boolean isVerifyPerm) {
        DynamicObjectCollection salaryFileCol = getSalaryFileColByPersonId(personIdList, isVerifyPerm);
        // The merge function keeps the first value if a file ID repeats. Because the key is the
        // file ID, a person with several files appears once per file.
        return salaryFileCol.stream()
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getLong("person.id"),
                        (o1, o2) -> o1));
    }

    /**
     * 打开进度条并异步更新发放设置
     */
    public void openProgressAndUpdatePaySetting(IFormView view, CloseCallBack closeCallBack,
                                                List<Long> personIdList, Boolean isManuallyModify) {
        UpdatePaySettingService service = new UpdatePaySettingService();
        // The UI path always applies permission filtering, whatever the caller wants.
        DynamicObjectCollection salaryFileCol = service.getSalaryFileColByPersonId(personIdList, Boolean.TRUE);
        // When no file is in scope, the method stops here before any cache entry, background task
        // or progress form is created.
        if (salaryFileCol.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("权限内计薪人员无关联薪资档案，无需更新发放设置。", "UpdatePaySettingService_1", "swc-hsas-business"));
            return;
        }
        // 打开进度条
        service.openUpdatePaySettingProgress(salaryFileCol.size(), view, closeCallBack);
        // 在后台线程中执行
        service.updatePaySetting(salaryFileCol.stream()
                .map(data -> data.getLong("id"))
                .collect(Collectors.toList()), view.getPageId(), isManuallyModify);
    }


    /**
     * 打开更新发放设置进度条
     */
    public void openUpdatePaySettingProgress(int totalNum, IFormView view, CloseCallBack closeCallBack) {
        // 设置进度缓存参数
        String pageId = view.getPageId();
        // The same "hsas" app cache holds the progress entry, the lock flag and the task ID.
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        // The progress entry is written before the task and form are created, so it already exists
        // when they start.
        setPaySettingUpdateProgressInfo(totalNum, pageId, appCache);
        // 创建backgroundtask
        createProgress(pageId, appCache, totalNum);
        // 打开进度条
        openPaySettingProgressForm(totalNum, pageId, view, closeCallBack);
    }

    /**
     * 打开列表
     */
    public void openPaySettingList(IFormView view, Map<String, Object> progressReturnData) {
        // Null or empty return data from the progress form opens nothing.
        if (SWCObjectUtils.isEmpty(progressReturnData)) {
            return;
        }
        // The IDs become an "in" filter on the hsas_paysetting list, so the list opens showing
        // only those rows in a new main tab.
        List<Long> successIdList = (List<Long>) progressReturnData.get("successIdList");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_paysetting");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("viewupdateresult", true); //自定义参数传递，是否查看更新结果
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        QFilter qFilter = new QFilter("id", "in", successIdList);
        listFilterParameter.setFilter(qFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        view.showForm(showParameter);
    }

    private void setPaySettingUpdateProgressInfo(int totalNum, String pageId, ISWCAppCache appCache) {
        // Starts every counter at zero with the total set to the number of salary files queried.
        PaySettingUpdateProgressInfo progress = new PaySettingUpdateProgressInfo();
        progress.setTotal(totalNum);
        progress.setStatus(0);
        progress.setFail(0);
        progress.setFinish(0);
        progress.setSuccess(0);
        // For page "abc" the key is "paySettingUpdateProgress_abc".
        String key = String.format(Locale.ROOT, "paySettingUpdateProgress_%s", pageId);
        SWCAppCache.get("hsas").put(key, progress);
        // 全局锁
        appCache.put("updatepaysettinglock", "1");
    }

    /**
     * Creates the background task for this run and stores its ID under
     * "paySettingUpdateJob_<pageId>", so the task can be looked up later by page ID.
     */
    private void createProgress(String pageId, ISWCAppCache appCache, int totalNum) {
        String name = ResManager.loadKDString("更新发放设置", "UpdatePaySettingService_0", "swc-hsas-business");
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("recordId", pageId);
        customMap.put("totalnum", totalNum);
        // The custom map carries the same recordId and totalnum as the progress form's parameters.
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_paysetting", name,
                true, pageId, customMap);
        appCache.put(String.format(Locale.ROOT, "paySettingUpdateJob_%s", pageId), floatingTaskId);
    }

    /**
     * Opens hsas_paysettingupdateprog modally with recordId and totalnum, and attaches the
     * caller's close callback so the caller can act when the form closes.
     */
    private void openPaySettingProgressForm(int totalNum, String pageId, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_paysettingupdateprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<Object, Object> customMap = new HashMap<>(16);
        customMap.put("recordId", pageId);
        customMap.put("totalnum", totalNum);
        para.setCustomParam("customMap", customMap);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }
}
