/*
 * Refreshes the pay settings (bank card and pay rule data) of one batch of salary files as a
 * Callable that reports into a shared progress record and a CountDownLatch. call() first reads a
 * cancel flag from the "hsas" app cache. If the task is not cancelled, initData loads salary
 * files, pay rules, existing pay settings and person ranges into an UpdatePaySettingBuild, and
 * createUpdateEntity sorts each file into one of three DTO lists by file status and by whether a
 * pay setting already exists. UpdateStrategyService then works through every DTO, and whatever
 * remains is persisted through local save or saveafteraudit operations. Success counts and error
 * records live in instance fields until they are copied into the returned UpdatePaySettingResult.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateStrategyService;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *  批量更新银行卡信息线程
 */
public class UpdatePaySettingThread implements Callable<UpdatePaySettingResult> {
    private final static Log logger = LogFactory.getLog(UpdatePaySettingThread.class);
    /**
     * 保存操作标识
     */
    private final static String OP_FORMSAVE = "save";
    /**
     * 创建已审核数据的操作标识
     */
    private final static String OP_SAVEAFTERAUDIT = "saveafteraudit";

    /**
     * Context captured from the submitting thread; call() installs a copy of it so platform calls
     * in this worker run under that context.
     */
    private RequestContext requestContext;

    /**
     * Key of the progress record to update; when it is empty, the progress update in call() is
     * skipped.
     */
    private String recordId;

    /**
     * Shared with the coordinating code and counted down exactly once per call(), on every path;
     * it may be null.
     */
    private CountDownLatch latch;
    
    /**
     * Ids this task is responsible for; the size of this list is reported as the finished count
     * whether or not the work succeeded.
     */
    private List<Long> salaryFileIdList;

    /**
     * 需修改银行信息的非暂存状态且已有发放设置的薪资档案
     */
    private List<UpdatePaySettingDTO> updatePaySettingAuditList;
    /**
     *  需修改银行信息的暂存状态的薪资档案
     */
    private List<UpdatePaySettingDTO> updatePaySettingSaveList;
    /**
     * 需修改银行信息的非暂存状态且无发放设置的薪资档案
     */
    private List<UpdatePaySettingDTO> updatePaySettingAuditSaveList;

    /**
     *  是否批量手动更新银行卡
     */
    private Boolean isHandUpdateBankCard;
    /**
     * 更新成功的记录数
     */
    private Integer successNum;

    /**
     * 异常薪资档案集合
     */
    private List<UpdateErrorResult> updateErrorResultList;
    
    /**
     * Package-private; the three DTO lists start empty and are filled only by initData during
     * call().
     */
    UpdatePaySettingThread(RequestContext requestContext, String recordId, CountDownLatch latch, List<Long> salaryFileIdList, Boolean isHandUpdateBankCard ) {
        this.requestContext = requestContext;
        this.recordId = recordId;
        this.latch = latch;
        this.salaryFileIdList = salaryFileIdList;
        updatePaySettingAuditList = new ArrayList<>(10);
        updatePaySettingSaveList = new ArrayList<>(10);
        updatePaySettingAuditSaveList = new ArrayList<>(10);
        this.isHandUpdateBankCard = isHandUpdateBankCard;
        successNum = 0;
        updateErrorResultList = new ArrayList<>(10);
    }

    @Override
    public UpdatePaySettingResult call() throws Exception {
        // The result object is created before the try so the finally block can always fill and
        // publish it.
        UpdatePaySettingResult result = UpdatePaySettingResult.getInstance();
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        // The flag is read once up front; null counts as not cancelled, and the same value decides
        // both the work and the reporting in finally.
        Boolean isCancel = appCache.get("isCancelUpdatePaySetting", Boolean.class);
        // Reset so that counts from an earlier call on this instance do not leak into this result.
        successNum = 0;
        try {
            //如果已被取消，则跳过该任务
            if (isCancel == null || !isCancel) {
                // Must run before initData, because setDyObjDefVal reads the current user from
                // RequestContext.get().
                RequestContext.copyAndSet(requestContext);
                initData();
                UpdateStrategyService service = new UpdateStrategyService();
                // removeIf drops every DTO for which the service returns true, so only the DTOs
                // left in the three lists reach savePaySetting.
                updatePaySettingAuditList.removeIf(service::updatePaySetting);
                updatePaySettingSaveList.removeIf(service::updatePaySetting);
                updatePaySettingAuditSaveList.removeIf(service::updatePaySetting);

                // Errors collected by the service are appended after any status errors recorded
                // earlier by queryRecentSalaryFile.
                updateErrorResultList.addAll(service.getUpdateErrorResultList());
                savePaySetting(result);

                result.setErrorList(updateErrorResultList);
            }
        } catch (Exception e) {
            // Any failure in loading, strategy or saving zeroes the success count and replaces the
            // error list with an entry for each pending file.
            logger.error("Update PaySetting error {}", e.getMessage());
            successNum = 0;
            setUpdateErrorResultList();
        } finally {
            //如果已被取消，则跳过更新结果
            if (isCancel == null || !isCancel) {
                // Example: with 10 ids and 7 saved records, success is 7, finished is 10 and
                // failed is 3; files excluded by status or removed by the strategy also count as
                // failed.
                result.setSuccessNum(successNum);
                result.setFinishNum(salaryFileIdList.size());
                result.setFailNum(salaryFileIdList.size() - successNum);
            } else {
                // A cancelled task still reports its files as finished so overall progress can
                // reach completion, but it sets no success or fail counts.
                result.setFinishNum(salaryFileIdList.size());
            }
            if (SWCStringUtils.isNotEmpty(recordId)) {
                PaySalarySettingHelper.updatePaySettingProgressInfo(appCache, recordId, result);
            }
            //线程计数器减一
            if (latch != null) {
                // Done in finally so a thread waiting on the latch is released even when this task
                // throws.
                latch.countDown();
            }
        }
        return result;

    }

    /**
     * 初始化更新薪资算薪发放设置信息
     * 1.构建任职人集合
     */
    private void initData() {
        // Order matters: salary files are loaded first because later queries filter by their ids,
        // and pay settings must be split into manual and normal ones before
        // queryRecentPaySalaryList, which skips files that have a manual setting.
        UpdatePaySettingBuild paySettingBuild = new UpdatePaySettingBuild();
        queryRecentSalaryFile(paySettingBuild);
        queryRecentPaySettingRule(paySettingBuild);
        queryRecentPaySetting(paySettingBuild);
        queryRecentPaySalaryList(paySettingBuild);
        createUpdateEntity(paySettingBuild);
    }

    /**
     * 构建可以批量更新银行卡信息的实体
     * @param paySettingBuild
     */
    private void createUpdateEntity(UpdatePaySettingBuild paySettingBuild) {
        // The maps read here are all filled by the query steps in initData.
        Map<Long, DynamicObject> salaryFileMapHandPaySetting = paySettingBuild.getSalaryFileMapHandPaySetting();
        Map<Long, DynamicObject> salaryFileMapPaySetting = paySettingBuild.getSalaryFileMapPaySetting();
        Map<String, DynamicObject> orgCountryToPayRuleMap = paySettingBuild.getOrgCountryToPayRuleMap();
        Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = paySettingBuild.getSalaryFileIdToSalaryFileMap();
        Map<Long, List<DynamicObject>> perBankCardIdMap = paySettingBuild.getPerBankCardIdMap();
        Map<Long, Set<Long>> payRollGroupAndItemMap = paySettingBuild.getPayRollGroupAndItemMap();
        Map<Long, PersonRangeDTO> personFileInfo = paySettingBuild.getSalaryFileMapPersonRange();
        salaryFileIdToSalaryFileMap.forEach((salaryFileId, salaryFile) -> {
            String salaryFileStatus = salaryFile.getString("status");
            Long personId = salaryFile.getLong("person.id");
            DynamicObject calCurrency = salaryFile.getDynamicObject("payrollgroup.currency");
            String orgId = salaryFile.getString("org.id");
            String countryId = salaryFile.getString("payrollregion.id");
            Set<Long> salaryItemSet = payRollGroupAndItemMap.get(salaryFile.getLong("payrollgroup.id"));
            // The key is "orgId-countryId", for example org 100 and region 200 give "100-200"; it
            // has to match the key built in queryRecentPaySettingRule, and payRule is null when no
            // rule matches.
            DynamicObject payRule = orgCountryToPayRuleMap.get(orgId + '-' + countryId);
            // The default empty list is not stored back into the map; it only gives the DTO a
            // non-null list for persons without cards.
            List<DynamicObject> perBankCardList = perBankCardIdMap.getOrDefault(personId, new ArrayList<>(10));
            PersonRangeDTO personRangeDTO = personFileInfo.get(salaryFileId);
            UpdatePaySettingDTO dto = null;
            // 如果需手动更新且为手动保存
            DynamicObject paySettingHand = salaryFileMapHandPaySetting.get(salaryFileId);
            if (paySettingHand != null) {
                // A setting flagged as manually modified is only updated for bank data, and the
                // first argument FALSE marks it as an existing record.
                dto = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySettingHand, UpdatePaySettingEnum.UPDATE_ONLY_BANK, payRule, perBankCardList, calCurrency);
                addListBySalaryFileStatus(salaryFileStatus, dto);
                // 无手动修改数据则取薪资算薪人员的更新规则进行更新
            } else {
                // 如果非首次执行更新，则将数据更新到发放设置
                DynamicObject paySetting = salaryFileMapPaySetting.get(salaryFileId);
                if (paySetting != null) {
                    // An existing setting without the manual path is fully overwritten
                    // (UPDATE_COVER) from the matched rule.
                    dto = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySetting, UpdatePaySettingEnum.UPDATE_COVER, payRule, perBankCardList, calCurrency);
                    addListBySalaryFileStatus(salaryFileStatus, dto);
                // 首次执行更新,则直接构建发放设置数据
                } else {
                    // With no matching rule the new setting references pay rule id 0.
                    Long payRuleId = payRule == null ? 0L : payRule.getLong("id");
                    paySetting = createPaySettingEntity(salaryFileId, payRuleId);
                    // The new setting takes the file's status, so the save operation keeps it in
                    // the same state as its file.
                    paySetting.set("status", salaryFileStatus);
                    dto = new UpdatePaySettingDTO(Boolean.TRUE, salaryFile, paySetting, UpdatePaySettingEnum.UPDATE_COVER, payRule, perBankCardList, calCurrency);
                    // New settings go to a separate list for non-"A" files, because they are saved
                    // with the "save" operation rather than saveafteraudit.
                    addListBySalaryFileStatusNotPaySetting(salaryFileStatus, dto);
                }
            }
            // The person range is null for files that have a manual setting, since
            // queryRecentPaySalaryList does not resolve ranges for them.
            dto.setPersonRange(personRangeDTO);
            dto.setSalaryItem(salaryItemSet);
        });
    }

    /**
     *  根据档案状态装入不同的更新list
     * @param salaryFileStatus
     * @param dto
     */
    private void addListBySalaryFileStatus(String salaryFileStatus, UpdatePaySettingDTO dto) {
        // Files with status "B" or "E" never reach this point, so every status other than "A"
        // lands in the audit list.
        if ("A".equals(salaryFileStatus)) {
            updatePaySettingSaveList.add(dto);
        } else {
            updatePaySettingAuditList.add(dto);
        }
    }

    /**
     *  根据档案状态装入不同的更新list
     * @param salaryFileStatus
     * @param dto
     */
    private void addListBySalaryFileStatusNotPaySetting(String salaryFileStatus, UpdatePaySettingDTO dto) {
        // Same split as addListBySalaryFileStatus, but non-"A" files go to the list of settings
        // that have to be created.
        if ("A".equals(salaryFileStatus)) {
            updatePaySettingSaveList.add(dto);
        } else {
            updatePaySettingAuditSaveList.add(dto);
        }
    }

    /**
     * 保存更新后的薪资算设置信息
     * @param result 响应报文
     */
    private void savePaySetting(UpdatePaySettingResult result) {
        // "A" files are saved without a status override; the other two lists pass isAudit so
        // executeOp sets status "C".
        dealPaySettingData(result, updatePaySettingSaveList, OP_FORMSAVE,  false);
        // Existing settings of non-"A" files use saveafteraudit.
        dealPaySettingData(result, updatePaySettingAuditList, OP_SAVEAFTERAUDIT, true);
        // Newly built settings of non-"A" files use the plain save operation, but still with
        // status "C".
        dealPaySettingData(result, updatePaySettingAuditSaveList, OP_FORMSAVE, true);
    }

    private void dealPaySettingData(UpdatePaySettingResult result, List<UpdatePaySettingDTO> updatePaySettingList, String opKey, boolean isAudit) {
        // An empty list triggers no operation call at all.
        if (!updatePaySettingList.isEmpty()) {
            DynamicObjectCollection auditCol = new DynamicObjectCollection();
            updatePaySettingList.forEach(dto -> {
                auditCol.add(dto.getPaySetting());
            });
            // Each list is persisted in a single operation call containing all of its pay
            // settings.
            executeOp(opKey, auditCol.toArray(new DynamicObject[0]), result, isAudit);
        }
    }

    private DynamicObject createPaySettingEntity(Long salaryFileId, Long payRuleId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        // Starts from an empty object of the pay setting entity and then fills header defaults
        // before the references are set.
        DynamicObject paySetting = helper.generateEmptyDynamicObject();
        setDyObjDefVal(paySetting, "hsas_paysetting");
        DynamicObjectCollection paySettingEntryDyCollection = paySetting.getDynamicObjectCollection("entryentity");
        // The salary file and pay rule are set as reference objects that carry only their primary
        // key.
        paySetting.set("salaryfile", genEmptyDyObjWithPkId("hsas_salaryfile", salaryFileId));
        paySetting.set("payrule", genEmptyDyObjWithPkId("hsas_payaccountcfg", payRuleId));
        paySetting.set("entryentity", paySettingEntryDyCollection);
        return paySetting;
    }

    private DynamicObject genEmptyDyObjWithPkId(String entityId, Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        // Only the id is set; the returned object serves purely as a reference to an existing
        // record of entityId.
        DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
        dyobj.set("id", pkId);
        return dyobj;
    }

    private void setDyObjDefVal(DynamicObject dyobj, String entityId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        allFields.forEach((fieldKey, dp) -> {
            // Only header fields are defaulted; properties whose parent is "entryentity" are left
            // untouched.
            if (!"entryentity".equals(dp.getParent().getName())) {
                // The specific property types are tested before FieldProp, so a property matching
                // one of them receives the current time or user instead of a metadata default.
                if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
                    dyobj.set(fieldKey, new Date());
                } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
                    // Reads the user from the thread's RequestContext, which call() sets before
                    // initData runs.
                    dyobj.set(fieldKey, RequestContext.get().getCurrUserId());
                } else if (dp instanceof FieldProp) {
                    dyobj.set(fieldKey, ((FieldProp) dp).getDefValue());
                }
            }
        });
    }
    /**
     * 物理执行保存或审核
     * @param opName 执行的操作
     * @param updatePaySettings 实体数组
     * @param result 更新返回值
     * @param isAudit 是否审核
     */
    public void executeOp(String opName, DynamicObject[] updatePaySettings, UpdatePaySettingResult result, boolean isAudit) {
        try {
            // All options are set on a fresh OperateOption, so nothing carries over between the
            // three save calls.
            OperateOption operateOption = OperateOption.create();
            //如果是新增的则配置如下参数
            operateOption.setVariableValue("opType", "insert");
            // Validators are ignored, and rights and data-permission checks are skipped for this
            // operation.
            operateOption.setVariableValue("ignore_validator", "1");
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
            // Records saved through the audit paths are given status "C".
            if (isAudit){
                operateOption.setVariableValue("status", "C");
            }
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // The operation runs in process on the passed array, and its OperationResult lists the
            // primary keys that succeeded.
            OperationResult operationResult = opImpl.localInvokeOperation(opName, updatePaySettings, operateOption);
            // successNum accumulates across the three calls made by savePaySetting.
            successNum += operationResult.getSuccessPkIds().size();
            // 将成功数据放到成功id集合中
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            for (DynamicObject paySetting : updatePaySettings) {
                // contains uses equals against the boxed id, so a match needs the success key to
                // be a Long with the same value.
                if (successPkIds.contains(paySetting.getLong("id"))) {
                    result.addSuccessId(paySetting.getLong("id"));
                    result.addSuccessSalaryFileId(paySetting.getLong("salaryfile.id"));
                }
            }
            //保存操作成功则将ID加入result
            if (OP_FORMSAVE.equals(opName)) {
                // For the "save" operation the success keys are added a second time in bulk; each
                // key is cast to Long, so a key of another type throws and ends in the catch
                // block.
                result.addSuccessIds(operationResult.getSuccessPkIds().stream().map(id-> (Long) id).collect(Collectors.toList()));
            }

            //TODO未处理保存失败时，返回失败原因
        } catch (Exception e) {
            // A failure here resets the success count for the whole task, including saves that
            // succeeded in earlier calls, and rebuilds the error list.
            logger.error("executeOp error, msg: {}", e.getMessage());
            successNum = 0;
            setUpdateErrorResultList();
        }
    }

    /**
     * 查询最新的薪资福利发放设置规则
     * @param paySettingData
     */
    private void queryRecentPaySettingRule(UpdatePaySettingBuild paySettingData) {
        // Only rules with status "C", enable "1" and the current historical version are loaded.
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        DynamicObject[] query = serviceHelper.query("id,sourcevid,name,useorg,country,opsalaryitem,opsalaryitemdata," +
                "oppaymentway,oppaytype,oppayscale,oppayamount,oppaycurrency,oppaycurrencydata,oppaysubject," +
                "opentryentity.opbankpurpose,opbankpurposedata,oppayrollacrelation,oppayrollacrelationdata,rulecontent," +
                "salaryitem,salaryitemdata,paycurrency,paycurrencydata,paymentway,payscale,payamount,paysubject,paytype," +
                "bankpurpose,bankpurposedata,payrollacrelation,payrollacrelationdata",
                new QFilter[]{statusFilter, enableFilter, BaseDataHisHelper.getHisCurrFilter()});
        Map<String, DynamicObject> orgCountryToPayRuleMap = paySettingData.getOrgCountryToPayRuleMap();
        for (DynamicObject payRule : query) {
            String orgId = payRule.getString("useorg.id");
            String countryId = payRule.getString("country.id");
            // If two rules share org and country, the one returned later in the query overwrites
            // the earlier one.
            orgCountryToPayRuleMap.put(orgId + '-' + countryId ,payRule);
        }
        paySettingData.setOrgCountryToPayRuleMap(orgCountryToPayRuleMap);
    }

    /**
     * 查询当前选择的薪资档案信息
     * @param paySettingData
     */
    private void queryRecentSalaryFile(UpdatePaySettingBuild paySettingData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // person.number and person.name are read later when errors are recorded.
        String selectProperties = "id,org,status,payrollregion,employee,number,depcytype,payrollgroup,empgroup,"
                + "payrollregion,person," + "adminorg.name,laborrelrecord.lawentity.name";
        // Only the ids given to this task are queried.
        QFilter salaryFileFilter = new QFilter("id", QCP.in, salaryFileIdList);
        QFilter[] filters = new QFilter[]{salaryFileFilter};
        DynamicObject[] query = helper.query(selectProperties, filters);
        Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = paySettingData.getSalaryFileIdToSalaryFileMap();
        Set<Long> salaryFileHandIdSet = paySettingData.getSalaryFileMapHandPaySetting().keySet();
        Set<Long> personIdSet = paySettingData.getPersonIdSet();
        Set<Long> personIdPerBankCardSet = paySettingData.getPersonIdSet();
        //创建发放组id集合
        Set<Long> payRollGroupIdSet = new HashSet<>(16);
        //待处理薪资档案集合
        for (DynamicObject salaryFile : query) {
            Long salaryFileId = salaryFile.getLong("id");
            Long personId = salaryFile.getLong("person.id");
            //档案状态筛选
            if (!salaryFileNotPermValidator(salaryFile)) {
                salaryFileIdToSalaryFileMap.put(salaryFileId, salaryFile);
                if (!salaryFileHandIdSet.contains(salaryFileId)) {
                    personIdSet.add(personId);
                }
                personIdPerBankCardSet.add(personId);
                //将当前发放组放入集合
                payRollGroupIdSet.add(salaryFile.getLong("payrollgroup.id"));
            }
        }
        paySettingData.setPayRollGroupAndItemMap(PaySalarySettingHelper.getPayRollGroupAndItemMap(payRollGroupIdSet));
        //查询银行卡信息
        helper = new SWCDataServiceHelper("hrpi_perbankcard");
        selectProperties = "id,person.id,accountrelation.id,cardpurpose,sourcevid,boid";
        // Bank cards are loaded for the persons of accepted files, excluding deleted ones and
        // limited to the current historical version.
        QFilter filter = new QFilter("person.id", QCP.in, personIdPerBankCardSet);
        filter.and(new QFilter("isdelete", QCP.equals, Boolean.FALSE));
        BaseDataHisHelper.addHisCurrFilter(filter);
        filters = new QFilter[]{filter};
        query = helper.query(selectProperties, filters);
        Map<Long, List<DynamicObject>> perBankCardIdMap = paySettingData.getPerBankCardIdMap();
        for (DynamicObject perBankCard : query) {
            Long personId = perBankCard.getLong("person.id");
            // Cards are grouped by person id; getOrDefault plus put creates the list on a person's
            // first card.
            List<DynamicObject> perBankCardList = perBankCardIdMap.getOrDefault(personId, new ArrayList<>(10));
            perBankCardList.add(perBankCard);
            perBankCardIdMap.put(personId, perBankCardList);
        }
        paySettingData.setPerBankCardIdMap(perBankCardIdMap);
        paySettingData.setSalaryFileIdToSalaryFileMap(salaryFileIdToSalaryFileMap);
        paySettingData.setPersonIdSet(personIdSet);
    }

    /**
     * 查询最新的薪资福利发放设置信息
     * @param paySettingData
     */
    private void queryRecentPaySetting(UpdatePaySettingBuild paySettingData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        // Only settings of files that passed the status check are loaded, restricted to the
        // current historical version.
        QFilter salaryFileFilter = new QFilter("salaryfile", QCP.in, paySettingData.getSalaryFileIdToSalaryFileMap().keySet());
        BaseDataHisHelper.addHisCurrFilter(salaryFileFilter);
        QFilter[] filters = new QFilter[]{salaryFileFilter};
        // Full objects are loaded, not selected fields, because these same objects are modified
        // and saved later.
        DynamicObject[] query = helper.loadDynamicObjectArray(filters);
        Map<Long, DynamicObject> salaryFileMapPaySetting = paySettingData.getSalaryFileMapPaySetting();
        Map<Long, DynamicObject> salaryFileMapHandPaySetting = paySettingData.getSalaryFileMapHandPaySetting();
        for(DynamicObject paySetting : query) {
            boolean isManuallyModify = paySetting.getBoolean("ismanuallymodify");
            // A setting goes to the manual map only when manual updates are requested and the
            // record has ismanuallymodify set; otherwise it is overwritten like any other.
            // isHandUpdateBankCard is unboxed here, so it must not be null.
            if (isHandUpdateBankCard && isManuallyModify ) {
                salaryFileMapHandPaySetting.put(paySetting.getLong("salaryfile.id"), paySetting);
            } else {
                // When several settings point to the same file, the last one in query order wins.
                salaryFileMapPaySetting.put(paySetting.getLong("salaryfile.id"), paySetting);
            }
        }
        paySettingData.setSalaryFileMapPaySetting(salaryFileMapPaySetting);
        paySettingData.setSalaryFileMapHandPaySetting(salaryFileMapHandPaySetting);
    }

    private void queryRecentPaySalaryList(UpdatePaySettingBuild paySettingBuild) {
        Map<Long, DynamicObject> salaryFileMapHandPaySetting = paySettingBuild.getSalaryFileMapHandPaySetting();
        Map<String, DynamicObject> orgCountryToPayRuleMap = paySettingBuild.getOrgCountryToPayRuleMap();
        Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = paySettingBuild.getSalaryFileIdToSalaryFileMap();
        Map<Long, PersonRangeDTO> personFileInfo = paySettingBuild.getSalaryFileMapPersonRange();
        Map<String, List<Long>> orgCountryToSalaryFileIdListMap = new HashMap<>(16);
        // Files with a manual setting are skipped; all others are grouped under the same
        // "orgId-countryId" key used for pay rules.
        salaryFileIdToSalaryFileMap.forEach((salaryFileId, salaryFile) -> {
            DynamicObject paySettingHand = salaryFileMapHandPaySetting.get(salaryFileId);
            // 如果需手动更新,则有需手动更新且为手动保存才不需更新
            if (paySettingHand == null) {
                String orgId = salaryFile.getString("org.id");
                String countryId = salaryFile.getString("payrollregion.id");
                List<Long> idList = orgCountryToSalaryFileIdListMap.getOrDefault(orgId + '-' + countryId, new ArrayList<>(10));
                idList.add(salaryFileId);
                orgCountryToSalaryFileIdListMap.put(orgId + '-' + countryId ,idList);
            }
        });
        // One helper call per org and country group; the rule may be null. personFileInfo is the
        // map that createUpdateEntity later reads person ranges from, by salary file id.
        orgCountryToSalaryFileIdListMap.forEach((payRuleKey, idList) -> {
            DynamicObject payRule = orgCountryToPayRuleMap.get(payRuleKey);
            PaySalarySettingHelper.getSalaryFilePersonRangeRule(payRule, idList, personFileInfo);
        });
    }
    
    /**
     * 薪资档案状态为废弃或已提交时，设置异常信息
     * @param salaryFile
     * @return
     */
    private boolean salaryFileNotPermValidator(DynamicObject salaryFile) {
        // Returns true when the file must be excluded: "E" records the abandoned error, "B" the
        // submitted error, and any other status, including null, passes.
        String salaryFileStatus = salaryFile.getString("status");
        if ("E".equals(salaryFileStatus)) {
            setSalaryFilePermError(salaryFile, UpdatePaySettingErrorEnum.SALARY_FILE_ABANDON);
            return true;
        } else if ("B".equals(salaryFileStatus)) {
            setSalaryFilePermError(salaryFile, UpdatePaySettingErrorEnum.SALARY_FILE_SUBMIT);
            return true;
        }
        return false;
    }

    /**
     * 设置异常数据
     * @param salaryFile
     * @param errorEnum
     */
    private void setSalaryFilePermError(DynamicObject salaryFile, UpdatePaySettingErrorEnum errorEnum) {
        Long id = salaryFile.getLong("id");
        String number = salaryFile.getString("number");
        //人员工号
        String personNumber = salaryFile.getString("person.number");
        //人员姓名
        String personName = salaryFile.getString("person.name");
        // Status errors are recorded at ErrorLevel.Error, together with the file id, file number
        // and person data.
        UpdateErrorResult result = new UpdateErrorResult(id, number, personName, personNumber);
        result.setErrorLevel(ErrorLevel.Error);
        result.setErrorReason(errorEnum.getDesc());
        result.setErrorEnum(errorEnum);
        updateErrorResultList.add(result);
    }

    /**
     * 将待更新的薪资档案设置为异常数据
     */
    private void setUpdateErrorResultList() {
        // Clearing first means errors from the status check and from the strategy service are
        // dropped and replaced by one generic error per pending file.
        updateErrorResultList.clear();
        setResultToList(updatePaySettingAuditList);
        setResultToList(updatePaySettingSaveList);
    }

    /**
     * 将列表中的薪资档案记录为异常数据
     * @param updatePaySettingSaveList
     */
    private void setResultToList(List<UpdatePaySettingDTO> updatePaySettingSaveList) {
        // Each pending DTO becomes an ERROR_ENUM entry built from its salary file; no error level
        // is set here, unlike setSalaryFilePermError.
        updatePaySettingSaveList.forEach(dto -> {
            DynamicObject salaryFile = dto.getSalaryFile();
            Long id = salaryFile.getLong("id");
            String number = salaryFile.getString("number");
            //人员工号
            String personNumber = salaryFile.getString("person.number");
            //人员姓名
            String personName = salaryFile.getString("person.name");
            UpdateErrorResult result = new UpdateErrorResult(id, number, personName, personNumber);
            result.setErrorReason(UpdatePaySettingErrorEnum.ERROR_ENUM.getDesc());
            result.setErrorEnum(UpdatePaySettingErrorEnum.ERROR_ENUM);
            updateErrorResultList.add(result);
        });
    }

    /**
     * Holder for the data one initData run shares between its query steps; getters return the live
     * collections, so the query methods fill them in place and the setters store the same
     * instances back.
     */
    static class UpdatePaySettingBuild {
        private Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = new HashMap<>(16);

        private Map<Long, Set<Long>> payRollGroupAndItemMap = new HashMap<>(16);

        private Set<Long> personIdSet = new HashSet<>(16);

        private Map<String, DynamicObject> orgCountryToPayRuleMap = new HashMap<>(16);

        /**
         * Keyed by salary file id and filled through PaySalarySettingHelper in
         * queryRecentPaySalaryList.
         */
        private Map<Long, PersonRangeDTO> salaryFileMapPersonRange;

        private Map<Long, DynamicObject> salaryFileMapPaySetting = new HashMap<>(16);

        /**
         * Settings that follow the manual path, keyed by salary file id; a file appears in at most
         * one of this map and salaryFileMapPaySetting.
         */
        private Map<Long, DynamicObject> salaryFileMapHandPaySetting = new HashMap<>(16);

        /**
         * Person id mapped to that person's current, non-deleted bank cards.
         */
        private Map<Long, List<DynamicObject>> perBankCardIdMap = new HashMap<>(16);

        public UpdatePaySettingBuild() {
            salaryFileMapPersonRange = new HashMap<>(16);
        }

        private Map<String, DynamicObject> getOrgCountryToPayRuleMap() {
            return orgCountryToPayRuleMap;
        }

        public void setOrgCountryToPayRuleMap(Map<String, DynamicObject> orgCountryToPayRuleMap) {
            this.orgCountryToPayRuleMap = orgCountryToPayRuleMap;
        }

        public Map<Long, DynamicObject> getSalaryFileIdToSalaryFileMap() {
            return salaryFileIdToSalaryFileMap;
        }

        public void setSalaryFileIdToSalaryFileMap(Map<Long, DynamicObject> salaryFileIdToSalaryFileMap) {
            this.salaryFileIdToSalaryFileMap = salaryFileIdToSalaryFileMap;
        }

        public Map<Long, DynamicObject> getSalaryFileMapPaySetting() {
            return salaryFileMapPaySetting;
        }

        public void setSalaryFileMapPaySetting(Map<Long, DynamicObject> salaryFileMapPaySetting) {
            this.salaryFileMapPaySetting = salaryFileMapPaySetting;
        }

        public Map<Long, DynamicObject> getSalaryFileMapHandPaySetting() {
            return salaryFileMapHandPaySetting;
        }

        public void setSalaryFileMapHandPaySetting(Map<Long, DynamicObject> salaryFileMapHandPaySetting) {
            this.salaryFileMapHandPaySetting = salaryFileMapHandPaySetting;
        }

        public Set<Long> getPersonIdSet() {
            return personIdSet;
        }

        public void setPersonIdSet(Set<Long> personIdSet) {
            this.personIdSet = personIdSet;
        }

        public Map<Long, List<DynamicObject>> getPerBankCardIdMap() {
            return perBankCardIdMap;
        }

        public void setPerBankCardIdMap(Map<Long, List<DynamicObject>> perBankCardIdMap) {
            this.perBankCardIdMap = perBankCardIdMap;
        }

        public Map<Long, Set<Long>> getPayRollGroupAndItemMap() {
            return payRollGroupAndItemMap;
        }

        public void setPayRollGroupAndItemMap(Map<Long, Set<Long>> payRollGroupAndItemMap) {
            this.payRollGroupAndItemMap = payRollGroupAndItemMap;
        }

        public Map<Long, PersonRangeDTO> getSalaryFileMapPersonRange() {
            return salaryFileMapPersonRange;
        }

        public void setSalaryFileMapPersonRange(Map<Long, PersonRangeDTO> salaryFileMapPersonRange) {
            this.salaryFileMapPersonRange = salaryFileMapPersonRange;
        }
    }

}
