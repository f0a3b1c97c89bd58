/*
 * Validates and forwards open-API requests that write, query, re-date and delete business data
 * rows, plus lookups of business items, data codes and payroll groups. The two write entry points
 * run a fixed chain of checks. Each check batch-resolves one kind of number to an id through
 * BizDataServiceHelper, records failing rows in a shared fail list, and passes the surviving rows
 * to the next check. The ids each check stores in its own cache map are later read by the build
 * methods that turn surviving rows into the helper's parameter maps. Rows rejected locally are
 * merged with the helper's per-row results, so callers get one status per submitted row.
 */
package kd.swc.hsas.business.openapi.bizdata.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.service.BizDataServiceHelper;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataDeleteDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataDeleteMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataDepempMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataDepempMapModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataSalaryFileMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataSalaryFileMapModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataUpdateBsledDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataUpdateBsledMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizItemPropDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.PersonChangeModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizDataCommonResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizDataDeleteResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizDataUpdateBsledResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizItemPropErrorResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizItemPropInfoResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.CurrencyInfoResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.QueryBizDataResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.QueryBizItemInfoResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.QueryPayRollGroupResponseModel;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Has no instance fields, only static constants, and every public method creates its own
 * BizDataServiceHelper. State is therefore passed between the check and build steps only through
 * method arguments.
 */
public class BizDataOpenApiService {

    private static final Log logger = LogFactory.getLog(BizDataOpenApiService.class);

    /**
     * Upper bound for getBizDataCodes; counts from 1 to 10000 inclusive are accepted.
     */
    private static final int BIZDATACODE_MAXCOUNT = 10000;

    /**
     * Row limit shared by synBizDataBySalaryFile, synBizDataByDepemp, updateBsled and delBizData.
     * A request with 501 rows is rejected as a whole, while 500 rows go through.
     */
    private static final int BIZDATA_MAXCOUNT = 500;

    /**
     * Runs the salary-file chain in a fixed order: salary file, business item, frequency,
     * currency, item property, then action. Each check only sees rows that passed the earlier
     * checks, so a row fails at most once and is reported with the first error it hits. Example:
     * rows A (all valid), B (unknown file) and C (unknown item) give failList [B:1032, C:1021],
     * and only A reaches the helper.
     */
    public CustomApiResult<List<BizDataCommonResponseModel>> synBizDataBySalaryFile(BizDataSalaryFileMainModel bizDataMap) {
        logger.info("synBizDataBySalaryFile  start!");
        List<BizDataSalaryFileMapModel> salaryFileModelList = bizDataMap.getData();
        // 判断数据是否大于500条
        int dataMapLen = salaryFileModelList.size();
        CustomApiResult<List<BizDataCommonResponseModel>> fail;
        // The whole request fails here before any lookup runs, and no per-row results are
        // returned. MessageFormat puts the limit into argument 0 of the enum description.
        if (dataMapLen > BIZDATA_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            fail = CustomApiResult.fail(errorCode, MessageFormat.format(errorMsg, BIZDATA_MAXCOUNT));
            return fail;
        }

        BizDataServiceHelper helper = new BizDataServiceHelper();
        // 失败集合
        List<Map<String, Object>> failList = new ArrayList<>(10);

        // 薪资档案检查
        Map<String, Long> cacheFileMap = new HashMap<>(16);
        // Fills cacheFileMap with salary file number to id; buildBizDataBySalaryFile later reads
        // salaryfileid from this map, so this step must run before the build.
        List<BizDataSalaryFileMapModel> fileSuccList = salaryFileCheck(salaryFileModelList, helper, failList, cacheFileMap);
        logger.info("salaryFileCheck failList is:{}, cacheFileMap is {}.", failList, cacheFileMap);
        // When no row survives, the request still returns a success result whose data lists every
        // local failure. An empty input list ends here too, giving a success with an empty list.
        if (fileSuccList == null || fileSuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 业务项目检查
        Map<String, Long> cacheBizItemMap = new HashMap<>(16);
        // Business item ids land in cacheBizItemMap, which buildBizCommonData reads for bizitemid.
        List<BizDataSalaryFileMapModel> bizItemSuccList = bizItemCheck(fileSuccList, helper, failList, cacheBizItemMap);
        logger.info("bizItemSuccList failList is:{}, cacheBizItemMap is {}.", failList, cacheBizItemMap);
        if (bizItemSuccList == null || bizItemSuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 核算频率检查
        Map<String, Long> cacheFrequencyMap = new HashMap<>(16);
        // Rows without a frequency number pass untouched; if no row has one, the same list
        // instance comes back and the cache stays empty.
        List<BizDataSalaryFileMapModel> frequencySuccList = frequencyCheck(bizItemSuccList, helper, failList, cacheFrequencyMap);
        logger.info("frequencySuccList failList is:{}, cacheFrequencyMap is {}.", failList, cacheFrequencyMap);
        if (frequencySuccList == null || frequencySuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 币别检查
        Map<String, Long> cacheCurrencyMap = new HashMap<>(16);
        // Same pattern as the frequency step; currency ids feed the currencyid key of the built
        // rows.
        List<BizDataSalaryFileMapModel> currencySuccList = currencyCheck(frequencySuccList, helper, failList, cacheCurrencyMap);
        logger.info("currencyCheck failList is:{}, cacheCurrencyMap is {}.", failList, cacheCurrencyMap);
        if (currencySuccList == null || currencySuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 业务项目属性检查
        Map<String, Long> cacheBizItemPropMap = new HashMap<>(16);
        // A row with any unknown property number is dropped as a whole, even if its other
        // properties resolve.
        List<BizDataSalaryFileMapModel> bizItemPropSuccList = bizItemPropCheck(currencySuccList, helper, failList, cacheBizItemPropMap);
        logger.info("bizItemPropCheck failList is:{}, cacheBizItemPropMap is {}.", failList, cacheBizItemPropMap);
        if (bizItemPropSuccList == null || bizItemPropSuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 人员异动检查
        Map<String, Long> cacheActionMap = new HashMap<>(16);
        // Last check; only rows whose action number, if given, resolves are sent on.
        List<BizDataSalaryFileMapModel> actionSuccList = actionCheck(bizItemPropSuccList, helper, failList, cacheActionMap);
        logger.info("actionCheck failList is:{}, cacheActionMap is {}.", failList, cacheActionMap);
        if (actionSuccList == null || actionSuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // Overwrites the caller's model data with the surviving rows, so the build step below sees
        // only validated rows.
        bizDataMap.setData(actionSuccList);
        // Every cache filled above is passed here. A row's ids come from lookups made for that
        // row's own numbers, so every number the build reads for a surviving row is already in its
        // cache.
        Map<String, Object> paramMap = buildBizDataBySalaryFile(bizDataMap, cacheFileMap, cacheBizItemMap, cacheFrequencyMap, cacheCurrencyMap, cacheBizItemPropMap, cacheActionMap);
        // 调用服务
        Map<String, Object> result = helper.synBizDataBySalaryFile(paramMap);
        logger.info("synBizDataBySalaryFile result is: {}.", result);
        ((List<Map<String, Object>>) result.get("result")).addAll(0, failList);
        return addBizDataCommonSuccess(result);
    }

    /**
     * Same chain as the salary-file variant without the salary file check, because rows here are
     * keyed by depempid. After the checks, each depempid is mapped to an employee id before the
     * build.
     */
    public CustomApiResult<List<BizDataCommonResponseModel>> synBizDataByDepemp(BizDataDepempMainModel bizDataMap) {
        List<BizDataDepempMapModel> depempModelList = bizDataMap.getData();

        // 判断数据是否大于500条
        int dataMapLen = depempModelList.size();
        CustomApiResult<List<BizDataCommonResponseModel>> fail;
        if (dataMapLen > BIZDATA_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            fail = CustomApiResult.fail(errorCode, MessageFormat.format(errorMsg, BIZDATA_MAXCOUNT));
            return fail;
        }

        BizDataServiceHelper helper = new BizDataServiceHelper();
        // 失败集合
        List<Map<String, Object>> failList = new ArrayList<>(10);

        // 业务项目检查
        Map<String, Long> cacheBizItemMap = new HashMap<>(16);
        // Must run first: it is the only step that fills cacheBizItemMap, which
        // buildBizDepempCommonData reads for bizitemid.
        List<BizDataDepempMapModel> bizItemSuccList = bizItemDepempCheck(depempModelList, helper, failList, cacheBizItemMap);
        if (bizItemSuccList == null || bizItemSuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 核算频率检查
        Map<String, Long> cacheFrequencyMap = new HashMap<>(16);
        List<BizDataDepempMapModel> frequencySuccList = frequencyDepempCheck(bizItemSuccList, helper, failList, cacheFrequencyMap);
        if (frequencySuccList == null || frequencySuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 币别检查
        Map<String, Long> cacheCurrencyMap = new HashMap<>(16);
        List<BizDataDepempMapModel> currencySuccList = currencyDepempCheck(frequencySuccList, helper, failList, cacheCurrencyMap);
        if (currencySuccList == null || currencySuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 业务项目属性检查
        Map<String, Long> cacheBizItemPropMap = new HashMap<>(16);
        List<BizDataDepempMapModel> bizItemPropSuccList = bizItemPropDepempCheck(currencySuccList, helper, failList, cacheBizItemPropMap);
        if (bizItemPropSuccList == null || bizItemPropSuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // 人员异动检查
        Map<String, Long> cacheActionMap = new HashMap<>(16);
        List<BizDataDepempMapModel> actionSuccList = actionDepempCheck(bizItemPropSuccList, helper, failList, cacheActionMap);
        if (actionSuccList == null || actionSuccList.size() == 0) {
            return buildFailErrorInfo(failList);
        }

        // A set, so a depempid shared by several rows is looked up once.
        Set<Long> depempIdSet = new HashSet<>(actionSuccList.size());
        for (BizDataDepempMapModel depempModel : actionSuccList) {
            depempIdSet.add(depempModel.getDepempid());
        }
        // 查询depempid对应的employeeid
        Map<Long, Long> cacheDepemeIdAndEmployeeIdMap = helper.getEmployeeIdByDepempIds(depempIdSet);

        bizDataMap.setData(actionSuccList);
        // Depempids missing from cacheDepemeIdAndEmployeeIdMap are sent with employeeid 0 by the
        // build method rather than being rejected.
        Map<String, Object> paramMap = buildBizDataByDepemp(bizDataMap, cacheBizItemMap, cacheFrequencyMap, cacheCurrencyMap, cacheBizItemPropMap, cacheActionMap, cacheDepemeIdAndEmployeeIdMap);
        // 调用服务
        Map<String, Object> result = helper.synBizData(paramMap);
        logger.info("synBizData result is: {}.", result);
        ((List<Map<String, Object>>) result.get("result")).addAll(0, failList);
        return addBizDataCommonSuccess(result);
    }

    /**
     * Returns codes generated by the hsbs IHSBSBizDataCodeService. The prefix is passed through
     * unchanged, and the count is bounded here before the remote call.
     */
    public CustomApiResult<List<String>> getBizDataCodes(String codeprefix, Integer count) {
        // 判断数量是否大于限定
        if (count < 1 || count > BIZDATACODE_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1023.getCode();
            String errorMessage = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<String>> fail = CustomApiResult.fail(errorCode, MessageFormat.format(errorMessage, BIZDATACODE_MAXCOUNT));
            fail.setData(new ArrayList<>(0));
            return fail;
        }

        // The remote call goes through SWCMServiceUtils with the prefix and count as its argument
        // array; the result is cast to a list of strings without checking.
        List<String> bizDataCodes = (List<String>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes",
                new Object[]{codeprefix, count});
        logger.info("getBizDataCodes result is: {}.", bizDataCodes);

        // success(null) creates the result without data, and setData then attaches the codes, the
        // same two-step pattern the other methods use.
        CustomApiResult<List<String>> success = CustomApiResult.success(null);
        success.setData(bizDataCodes);
        return success;
    }

    /**
     * Resolves the business item number, and optionally the salary file number, to ids before
     * querying. An unresolved lookup is reported as a success result holding one model with only
     * errorcode and errormsg set, not as a failed result.
     */
    public CustomApiResult<List<QueryBizDataResponseModel>> getBizDatas(String empnumber, String salaryfilenumber, Long depempid, String bizitemnumber, Date startdate, Date enddate) {
        BizDataServiceHelper helper = new BizDataServiceHelper();

        List<String> bizItemNumberList = new ArrayList<>(2);
        bizItemNumberList.add(bizitemnumber);
        // Only business items whose classification is not "1" count as existing for this query.
        QFilter filter = new QFilter("classification", "!=", "1");
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(filter);

        // The one-element number list yields at most the one id this method needs, read back at
        // bizRelationMap.get(bizitemnumber) below.
        Map<String, Long> bizRelationMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem", bizItemNumberList, filters);
        // 判断业务项目是否存在
        if (bizRelationMap == null || bizRelationMap.size() == 0) {
            QueryBizDataResponseModel retModel = new QueryBizDataResponseModel();
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
            retModel.setErrorcode(errorCode);
            retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
            List<QueryBizDataResponseModel> retList = new ArrayList<>(2);
            CustomApiResult<List<QueryBizDataResponseModel>> success = CustomApiResult.success(null);
            retList.add(retModel);
            success.setData(retList);
            return success;
        }

        Set<Long> matchSalaryFileIdSet = null;
        // 判断薪资档案号是否存在，查询薪资档案id
        if (SWCStringUtils.isNotEmpty(salaryfilenumber)) {
            // Unlike the bizitem lookup, this returns a set of ids because one number can match
            // several salary file records. No filter list is passed.
            matchSalaryFileIdSet = helper.buildSalaryFileIdAndNumberRelation("hsas_salaryfile", salaryfilenumber, null);
            if (matchSalaryFileIdSet == null || matchSalaryFileIdSet.size() == 0) {
                QueryBizDataResponseModel retModel = new QueryBizDataResponseModel();
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1032.getCode();
                retModel.setErrorcode(errorCode);
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                List<QueryBizDataResponseModel> retList = new ArrayList<>(2);
                CustomApiResult<List<QueryBizDataResponseModel>> success = CustomApiResult.success(null);
                retList.add(retModel);
                success.setData(retList);
                return success;
            }
        }

        // 构造参数
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("empnumber", empnumber);
        // The salaryfileidset key is added only when ids were found. The other keys are always
        // put, even when empnumber, depempid or the dates are null.
        if (matchSalaryFileIdSet != null && matchSalaryFileIdSet.size() > 0) {
            paramMap.put("salaryfileidset", matchSalaryFileIdSet);
        }
        paramMap.put("depempid", depempid);
        paramMap.put("bizitemid", bizRelationMap.get(bizitemnumber));
        paramMap.put("startdate", startdate);
        paramMap.put("enddate", enddate);

        // 调用查询核算数据
        List<Map<String, Object>> resultList = helper.getBizDatas(paramMap);
        logger.info("getBizDatas result is: {}.", resultList);

        CustomApiResult<List<QueryBizDataResponseModel>> success = CustomApiResult.success(null);
        // No matching data gives a success result with no data set, not an empty list as in
        // batchGetBizInfos.
        if (resultList == null || resultList.size() == 0) {
            return success;
        }

        List<QueryBizDataResponseModel> modelList = new ArrayList<>(resultList.size());
        // errorcode and errormsg are copied from the helper's rows as given, with no lookup in
        // BizDataFailStatusEnum.
        for (Map<String, Object> resultMap : resultList) {
            QueryBizDataResponseModel model = new QueryBizDataResponseModel();
            model.setEmpnumber((String) resultMap.get("empnumber"));
            model.setSalaryfileid((Long) resultMap.get("salaryfileid"));
            model.setSalaryfilename((String) resultMap.get("salaryfilename"));
            model.setSalaryfilenumber((String) resultMap.get("salaryfilenumber"));
            model.setDepempid((Long) resultMap.get("depempid"));
            model.setBizitemid((Long) resultMap.get("bizitemid"));
            model.setBizitemname((String) resultMap.get("bizitemname"));
            model.setBizitemnumber((String) resultMap.get("bizitemnumber"));
            model.setBsed((Date) resultMap.get("bsed"));
            model.setBsled((Date) resultMap.get("bsled"));
            model.setBizdatacode((String) resultMap.get("bizdatacode"));
            model.setAuditstatus((String) resultMap.get("auditstatus"));
            model.setValue((String) resultMap.get("value"));
            model.setErrorcode((String) resultMap.get("errorcode"));
            model.setErrormsg((String) resultMap.get("errormsg"));
            modelList.add(model);
        }
        success.setData(modelList);
        return success;
    }

    /**
     * Passes the raw numbers string to the helper, which does the splitting and lookup, then
     * converts each returned map into a QueryBizItemInfoResponseModel with nested property and
     * currency models.
     */
    public CustomApiResult<List<QueryBizItemInfoResponseModel>> batchGetBizInfos(String bizItemNumbers) {
        BizDataServiceHelper helper = new BizDataServiceHelper();
        List<Map<String, Object>> bizItemInfoList = helper.getBizItemInfoByNumbers(bizItemNumbers);
        logger.info("getBizItemInfoByNumbers result is: {}.", bizItemInfoList);

        CustomApiResult<List<QueryBizItemInfoResponseModel>> success = CustomApiResult.success(null);
        // An empty or null helper result gives an empty list rather than null data.
        if (bizItemInfoList == null || bizItemInfoList.size() == 0) {
            success.setData(new ArrayList<>(0));
            return success;
        }

        List<QueryBizItemInfoResponseModel> retList = new ArrayList<>(bizItemInfoList.size());
        for (Map<String, Object> bizItemInfoMap : bizItemInfoList) {
            QueryBizItemInfoResponseModel model = new QueryBizItemInfoResponseModel();
            model.setBizitemid((Long) bizItemInfoMap.get("bizitemid"));
            model.setBizitemnumber((String) bizItemInfoMap.get("bizitemnumber"));
            model.setBizitemname((String) bizItemInfoMap.get("bizitemname"));
            model.setCreateorgid((Long) bizItemInfoMap.get("createorgid"));
            model.setCreateorgnumber((String) bizItemInfoMap.get("createorgnumber"));
            model.setCreateorgname((String) bizItemInfoMap.get("createorgname"));
            model.setCtrlstrategy((String) bizItemInfoMap.get("ctrlstrategy"));
            model.setAreatype((String) bizItemInfoMap.get("areatype"));
            model.setCountryid((Long) bizItemInfoMap.get("countryid"));
            model.setCountrynumber((String) bizItemInfoMap.get("countrynumber"));
            model.setCountryname((String) bizItemInfoMap.get("countryname"));
            model.setBizitemcategoryid((Long) bizItemInfoMap.get("bizitemcategoryid"));
            model.setBizitemcategorynumber((String) bizItemInfoMap.get("bizitemcategorynumber"));
            model.setBizitemcategoryname((String) bizItemInfoMap.get("bizitemcategoryname"));
            model.setDatatypeid((Long) bizItemInfoMap.get("datatypeid"));
            model.setDatatypenumber((String) bizItemInfoMap.get("datatypenumber"));
            model.setDatatypename((String) bizItemInfoMap.get("datatypename"));
            model.setCycle((Boolean) bizItemInfoMap.get("cycle"));

            // 封装业务项目属性
            List<Map<String, Object>> bizitemproplist = (List<Map<String, Object>>) bizItemInfoMap.get("bizitemproplist");
            if (bizitemproplist != null && bizitemproplist.size() > 0) {
                List<BizItemPropInfoResponseModel> bizItemPropModelList = new ArrayList<>(bizitemproplist.size());
                for (Map<String, Object> bizitempropMap : bizitemproplist) {
                    BizItemPropInfoResponseModel propModel = new BizItemPropInfoResponseModel();
                    propModel.setBizitempropid((Long) bizitempropMap.get("bizitempropid"));
                    propModel.setBizitempropnumber((String) bizitempropMap.get("bizitempropnumber"));
                    propModel.setBizitempropname((String) bizitempropMap.get("bizitempropname"));
                    bizItemPropModelList.add(propModel);
                }
                model.setBizitemproplist(bizItemPropModelList);
            }
            // These values are cast straight from the helper map; maxinputtime and datalength must
            // arrive as Integer and the min and max values as BigDecimal.
            model.setIssalarystd((String) bizItemInfoMap.get("issalarystd"));
            model.setMultipleinput((String) bizItemInfoMap.get("multipleinput"));
            model.setMaxinputtime((Integer) bizItemInfoMap.get("maxinputtime"));
            model.setDatalength((Integer) bizItemInfoMap.get("datalength"));
            model.setInputminval((BigDecimal) bizItemInfoMap.get("inputminval"));
            model.setInputmaxval((BigDecimal) bizItemInfoMap.get("inputmaxval"));
            model.setEarliestdate((String) bizItemInfoMap.get("earliestdate"));
            model.setLastdate((String) bizItemInfoMap.get("lastdate"));

            // Same as the property list: the currency list is attached only when non-empty.
            List<Map<String, Object>> currencylist = (List<Map<String, Object>>) bizItemInfoMap.get("currencylist");
            if (currencylist != null && currencylist.size() > 0) {
                List<CurrencyInfoResponseModel> currencyModelList = new ArrayList<>(currencylist.size());
                for (Map<String, Object> currencyMap : currencylist) {
                    CurrencyInfoResponseModel currencyModel = new CurrencyInfoResponseModel();
                    currencyModel.setCurrencyid((Long) currencyMap.get("currencyid"));
                    currencyModel.setCurrencynumber((String) currencyMap.get("currencynumber"));
                    currencyModel.setCurrencyname((String) currencyMap.get("currencyname"));
                    currencyModelList.add(currencyModel);
                }
                model.setCurrencylist(currencyModelList);
            }
            model.setConsumemethod((String) bizItemInfoMap.get("consumemethod"));
            model.setOneoffconsume((String) bizItemInfoMap.get("oneoffconsume"));
            model.setIslistgenerate((String) bizItemInfoMap.get("islistgenerate"));
            model.setStatus((String) bizItemInfoMap.get("status"));
            model.setEnable((String) bizItemInfoMap.get("enable"));
            retList.add(model);
        }
        success.setData(retList);
        return success;
    }

    /**
     * Changes the bsled date of existing rows identified by bizdatacode. Rows whose business item
     * number does not resolve are answered locally with FAILSTATUS_1021, and the rest go to
     * helper.updateBlsed in one call. The returned list holds local failures first, then the
     * helper's rows.
     */
    public CustomApiResult<List<BizDataUpdateBsledResponseModel>> updateBsled(BizDataUpdateBsledMainModel bizDataMap) {
        List<BizDataUpdateBsledDataModel> dataModelList = bizDataMap.getData();

        // 判断数据是否大于500条
        int dataMapLen = dataModelList.size();
        CustomApiResult<List<BizDataUpdateBsledResponseModel>> fail;
        // The limit is checked before any lookup, so an oversized request gets no per-row answers.
        if (dataMapLen > BIZDATA_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            fail = CustomApiResult.fail(errorCode, MessageFormat.format(errorMsg, BIZDATA_MAXCOUNT));
            return fail;
        }

        // 业务项目检查
        List<String> bizItemNumberList = new ArrayList<>(dataMapLen);
        for (BizDataUpdateBsledDataModel dataModel : dataModelList) {
            bizItemNumberList.add(dataModel.getBizitemnumber());
        }

        BizDataServiceHelper helper = new BizDataServiceHelper();
        // No filter list is passed, unlike the item lookup in bizItemCheck, so items with any
        // status or enable value resolve here.
        Map<String, Long> relationMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem", bizItemNumberList, null);
        List<BizDataUpdateBsledResponseModel> retList = new ArrayList<>(10);

        // 构造参数
        Map<String, Object> params = new HashMap<>(16);
        params.put("opsystem", bizDataMap.getOpsystem());
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        for (BizDataUpdateBsledDataModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            Long cacheBizItemId = relationMap.get(bizItemNumber);
            if (cacheBizItemId == null) {
                // These local error rows carry the request's bizdatacode, so callers can match them
                // to a request row by code.
                BizDataUpdateBsledResponseModel retModel = new BizDataUpdateBsledResponseModel();
                retModel.setBizdatacode(dataModel.getBizdatacode());
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
                retModel.setErrorcode(errorCode);
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                retModel.setStatus("0");
                retList.add(retModel);
                continue;
            }
            // Only these three keys reach the helper; fields of the request row not copied here
            // are not sent.
            Map<String, Object> dataMap = new HashMap<>(5);
            dataMap.put("bizdatacode", dataModel.getBizdatacode());
            dataMap.put("bizitemid", cacheBizItemId);
            dataMap.put("bsled", dataModel.getBsled());
            dataList.add(dataMap);
        }

        CustomApiResult<List<BizDataUpdateBsledResponseModel>> success = CustomApiResult.success(null);
        // When every row failed locally the helper is not called at all, and only the local
        // failures are returned.
        if (dataList != null && dataList.size() > 0) {
            params.put("data", dataList);
            // The helper's result map is read under "result", one map per row with bizdatacode,
            // status and an optional errorcode.
            Map<String, Object> updateMap = helper.updateBlsed(params);
            logger.info("updateBlsed result is: {}.", updateMap);
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) updateMap.get("result");
            // An empty helper result still returns the local failures collected in retList.
            if (resultList == null || resultList.size() == 0) {
                success.setData(retList);
                return success;
            }
            for (Map<String, Object> resultMap : resultList) {
                BizDataUpdateBsledResponseModel resultModel = new BizDataUpdateBsledResponseModel();
                resultModel.setBizdatacode((String) resultMap.get("bizdatacode"));
                resultModel.setStatus((String) resultMap.get("status"));
                String errorCode = (String) resultMap.get("errorcode");
                // The message always comes from the enum description for the helper's code; any
                // errormsg the helper sends is not used.
                if (SWCStringUtils.isNotEmpty(errorCode)) {
                    resultModel.setErrorcode(errorCode);
                    resultModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                }
                retList.add(resultModel);
            }
        }
        success.setData(retList);
        return success;
    }

    /**
     * Deletes or otherwise handles rows by bizdatacode according to the operate code, which must
     * be "E", "LD" or "LDE". The flow matches updateBsled: resolve item numbers, answer unknown
     * items locally, send the rest to the helper in one call, and append the helper's rows after
     * local failures.
     */
    public CustomApiResult<List<BizDataDeleteResponseModel>> delBizData(BizDataDeleteMainModel bizDataMap) {
        String operate = bizDataMap.getOperate();
        // The operate value is checked before the size limit, so an invalid operate on a 600-row
        // request returns FAILSTATUS_1051, not the limit error. A null operate fails this check as
        // well.
        if (!(SWCStringUtils.equals(operate, "E") || SWCStringUtils.equals(operate, "LD") || SWCStringUtils.equals(operate, "LDE"))) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1051.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<BizDataDeleteResponseModel>> fail = CustomApiResult.fail(errorCode, errorMsg);
            return fail;
        }

        List<BizDataDeleteDataModel> dataModelList = bizDataMap.getData();

        // 判断数据是否大于500条
        int dataMapLen = dataModelList.size();
        CustomApiResult<List<BizDataDeleteResponseModel>> fail;
        // Same 500-row limit and message formatting as the other bulk methods.
        if (dataMapLen > BIZDATA_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            fail = CustomApiResult.fail(errorCode, MessageFormat.format(errorMsg, BIZDATA_MAXCOUNT));
            return fail;
        }

        // 业务项目检查
        List<String> bizItemNumberList = new ArrayList<>(dataMapLen);
        for (BizDataDeleteDataModel dataModel : dataModelList) {
            bizItemNumberList.add(dataModel.getBizitemnumber());
        }

        BizDataServiceHelper helper = new BizDataServiceHelper();
        // No filter list here either, so business item status and enable values do not affect
        // deletion lookups.
        Map<String, Long> relationMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem", bizItemNumberList, null);
        List<BizDataDeleteResponseModel> retList = new ArrayList<>(10);

        // 构造参数
        Map<String, Object> params = new HashMap<>(16);
        // Both values apply to the whole batch; individual rows carry only bizdatacode, bizitemid
        // and opreason.
        params.put("opsystem", bizDataMap.getOpsystem());
        params.put("operate", bizDataMap.getOperate());
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        for (BizDataDeleteDataModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            Long cacheBizItemId = relationMap.get(bizItemNumber);
            if (cacheBizItemId == null) {
                // Local failures here carry status "0", as in updateBsled.
                BizDataDeleteResponseModel retModel = new BizDataDeleteResponseModel();
                retModel.setBizdatacode(dataModel.getBizdatacode());
                retModel.setStatus("0");
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
                retModel.setErrorcode(errorCode);
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                retList.add(retModel);
                continue;
            }
            // opreason is copied as given, even when null.
            Map<String, Object> dataMap = new HashMap<>(5);
            dataMap.put("bizdatacode", dataModel.getBizdatacode());
            dataMap.put("bizitemid", cacheBizItemId);
            dataMap.put("opreason", dataModel.getOpreason());
            dataList.add(dataMap);
        }

        CustomApiResult<List<BizDataDeleteResponseModel>> success = CustomApiResult.success(null);
        if (dataList != null && dataList.size() > 0) {
            params.put("data", dataList);
            // Called once for all resolvable rows; the same "result" list shape as updateBlsed is
            // expected back.
            Map<String, Object> updateMap = helper.delBizData(params);
            logger.info("delBizData result is: {}.", updateMap);
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) updateMap.get("result");
            if (resultList == null || resultList.size() == 0) {
                success.setData(retList);
                return success;
            }
            for (Map<String, Object> resultMap : resultList) {
                BizDataDeleteResponseModel resultModel = new BizDataDeleteResponseModel();
                resultModel.setBizdatacode((String) resultMap.get("bizdatacode"));
                resultModel.setStatus((String) resultMap.get("status"));
                // The delete response also carries the operate value the helper reports for each
                // row.
                resultModel.setOperate((String) resultMap.get("operate"));
                String errorCode = (String) resultMap.get("errorcode");
                if (SWCStringUtils.isNotEmpty(errorCode)) {
                    resultModel.setErrorcode(errorCode);
                    resultModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                }
                retList.add(resultModel);
            }
        }
        success.setData(retList);
        return success;
    }

    /**
     * Builds the helper parameters: the batch-level opsystem and operate "1", plus one map per
     * surviving row. Each row gets salaryfileid from cacheFileMap, and buildBizCommonData fills
     * the fields shared with the depemp path.
     */
    private Map<String, Object> buildBizDataBySalaryFile(BizDataSalaryFileMainModel bizDataMap, Map<String, Long> cacheFileMap, Map<String, Long> cacheBizItemMap, Map<String, Long> cacheFrequencyMap, Map<String, Long> cacheCurrencyMap, Map<String, Long> cacheBizItemPropMap, Map<String, Long> cacheActionMap) {
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("opsystem", bizDataMap.getOpsystem());
        // 根据薪资档案插入核算数据时操作类型传1
        paramMap.put("operate", "1");
        List<BizDataSalaryFileMapModel> bizDataList = bizDataMap.getData();
        List<Map<String, Object>> data = new ArrayList<>(bizDataList.size());
        for (BizDataSalaryFileMapModel dataModel : bizDataList) {
            Map<String, Object> dataMap = new HashMap<>(16);
            // Relies on salaryFileCheck having resolved this row's number; rows that did not
            // resolve were removed before this call.
            dataMap.put("salaryfileid", cacheFileMap.get(dataModel.getSalaryfilenumber()));
            buildBizCommonData(dataModel, dataMap, cacheBizItemMap, cacheFrequencyMap, cacheCurrencyMap, cacheBizItemPropMap, cacheActionMap);
            data.add(dataMap);
        }
        paramMap.put("data", data);
        return paramMap;
    }

    /**
     * Same shape as buildBizDataBySalaryFile, but keyed by depempid, and each row also carries the
     * employee id found for its depempid.
     */
    private Map<String, Object> buildBizDataByDepemp(BizDataDepempMainModel bizDataMap, Map<String, Long> cacheBizItemMap, Map<String, Long> cacheFrequencyMap, Map<String, Long> cacheCurrencyMap, Map<String, Long> cacheBizItemPropMap, Map<String, Long> cacheActionMap, Map<Long, Long> cacheDepemeIdAndEmployeeIdMap) {
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("opsystem", bizDataMap.getOpsystem());
        // 根据任职经历插入核算数据时操作类型传1
        paramMap.put("operate", "1");
        List<BizDataDepempMapModel> bizDataList = bizDataMap.getData();
        List<Map<String, Object>> data = new ArrayList<>(bizDataList.size());
        for (BizDataDepempMapModel dataModel : bizDataList) {
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("depempid", dataModel.getDepempid());
            // A depempid without a mapped employee is sent with employeeid 0L, so the key is
            // always present in the row map.
            Long employeeid = cacheDepemeIdAndEmployeeIdMap.get(dataModel.getDepempid());
            if (employeeid != null) {
                dataMap.put("employeeid", employeeid);
            } else {
                dataMap.put("employeeid", 0L);
            }
            buildBizDepempCommonData(dataModel, dataMap, cacheBizItemMap, cacheFrequencyMap, cacheCurrencyMap, cacheBizItemPropMap, cacheActionMap);
            data.add(dataMap);
        }
        paramMap.put("data", data);
        return paramMap;
    }

    /**
     * Copies one salary-file row into the helper's key layout and swaps numbers for ids from the
     * caches. Optional inputs are added only when present, so the helper sees a missing key rather
     * than a null value for calfrequencyid, currencyid, bsled, description, propdatalist and
     * personchangeinfo.
     */
    private void buildBizCommonData(BizDataSalaryFileMapModel dataModel, Map<String, Object> dataMap, Map<String, Long> cacheBizItemMap, Map<String, Long> cacheFrequencyMap, Map<String, Long> cacheCurrencyMap, Map<String, Long> cacheBizItemPropMap, Map<String, Long> cacheActionMap) {
        dataMap.put("bizdatacode", dataModel.getBizdatacode());
        dataMap.put("batchcode", dataModel.getBatchcode());
        // datasources is always the literal "2" for rows sent through this API, whatever the
        // request holds.
        dataMap.put("datasources", "2");
        dataMap.put("srcsystem", dataModel.getSrcsystem());
        dataMap.put("bizitemid", cacheBizItemMap.get(dataModel.getBizitemnumber()));
        String calfrequencynumber = dataModel.getCalfrequencynumber();
        // The frequency id is read only for a non-empty number; frequencyCheck has already dropped
        // rows whose number did not resolve.
        if (SWCStringUtils.isNotEmpty(calfrequencynumber)) {
            dataMap.put("calfrequencyid", cacheFrequencyMap.get(calfrequencynumber));
        }
        String currencynumber = dataModel.getCurrencynumber();
        if (SWCStringUtils.isNotEmpty(currencynumber)) {
            dataMap.put("currencyid", cacheCurrencyMap.get(currencynumber));
        }
        dataMap.put("value", dataModel.getValue());
        dataMap.put("bsed", dataModel.getBsed());
        Date bsled = dataModel.getBsled();
        // bsed is always put, even when null, while bsled is put only when set.
        if (bsled != null) {
            dataMap.put("bsled", bsled);
        }
        String description = dataModel.getDescription();
        if (SWCStringUtils.isNotEmpty(description)) {
            dataMap.put("description", description);
        }
        List<BizItemPropDataModel> propModelList = dataModel.getPropdatalist();
        // Each property keeps its propvalue and gets its id from cacheBizItemPropMap. Properties
        // with an empty number were never looked up by bizItemPropCheck.
        if (propModelList != null && propModelList.size() > 0) {
            List<Map<String, Object>> propdatalist = new ArrayList<>(propModelList.size());
            for (BizItemPropDataModel propModel : propModelList) {
                Map<String, Object> propMap = new HashMap<>(2);
                String bizitempropnumber = propModel.getBizitempropnumber();
                propMap.put("bizitempropid", cacheBizItemPropMap.get(bizitempropnumber));
                propMap.put("propvalue", propModel.getPropvalue());
                propdatalist.add(propMap);
            }
            dataMap.put("propdatalist", propdatalist);
        }
        PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
        // A person change block with an empty action number is still sent, as an empty map.
        if (personChangeModel != null) {
            Map<String, Object> personchangeinfo = new HashMap<>(2);
            String actionnumber = personChangeModel.getActionnumber();
            if (SWCStringUtils.isNotEmpty(actionnumber)) {
                personchangeinfo.put("action", cacheActionMap.get(actionnumber));
            }
            dataMap.put("personchangeinfo", personchangeinfo);
        }
    }

    /**
     * Line for line the same as buildBizCommonData, but for depemp rows; the two must be kept in
     * step when the row layout changes.
     */
    private void buildBizDepempCommonData(BizDataDepempMapModel dataModel, Map<String, Object> dataMap, Map<String, Long> cacheBizItemMap, Map<String, Long> cacheFrequencyMap, Map<String, Long> cacheCurrencyMap, Map<String, Long> cacheBizItemPropMap, Map<String, Long> cacheActionMap) {
        dataMap.put("bizdatacode", dataModel.getBizdatacode());
        dataMap.put("batchcode", dataModel.getBatchcode());
        dataMap.put("datasources", "2");
        dataMap.put("srcsystem", dataModel.getSrcsystem());
        dataMap.put("bizitemid", cacheBizItemMap.get(dataModel.getBizitemnumber()));
        String calfrequencynumber = dataModel.getCalfrequencynumber();
        if (SWCStringUtils.isNotEmpty(calfrequencynumber)) {
            dataMap.put("calfrequencyid", cacheFrequencyMap.get(calfrequencynumber));
        }
        String currencynumber = dataModel.getCurrencynumber();
        if (SWCStringUtils.isNotEmpty(currencynumber)) {
            dataMap.put("currencyid", cacheCurrencyMap.get(currencynumber));
        }
        dataMap.put("value", dataModel.getValue());
        dataMap.put("bsed", dataModel.getBsed());
        Date bsled = dataModel.getBsled();
        if (bsled != null) {
            dataMap.put("bsled", bsled);
        }
        String description = dataModel.getDescription();
        if (SWCStringUtils.isNotEmpty(description)) {
            dataMap.put("description", description);
        }
        List<BizItemPropDataModel> propModelList = dataModel.getPropdatalist();
        if (propModelList != null && propModelList.size() > 0) {
            List<Map<String, Object>> propdatalist = new ArrayList<>(propModelList.size());
            for (BizItemPropDataModel propModel : propModelList) {
                Map<String, Object> propMap = new HashMap<>(2);
                String bizitempropnumber = propModel.getBizitempropnumber();
                propMap.put("bizitempropid", cacheBizItemPropMap.get(bizitempropnumber));
                propMap.put("propvalue", propModel.getPropvalue());
                propdatalist.add(propMap);
            }
            dataMap.put("propdatalist", propdatalist);
        }
        PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
        if (personChangeModel != null) {
            Map<String, Object> personchangeinfo = new HashMap<>(2);
            String actionnumber = personChangeModel.getActionnumber();
            if (SWCStringUtils.isNotEmpty(actionnumber)) {
                personchangeinfo.put("action", cacheActionMap.get(actionnumber));
            }
            dataMap.put("personchangeinfo", personchangeinfo);
        }
    }

    /**
     * Turns the helper's merged result list, local failures first, into response models. A null or
     * empty list gives a success result with no data.
     */
    private CustomApiResult<List<BizDataCommonResponseModel>> addBizDataCommonSuccess(Map<String, Object> result) {
        CustomApiResult<List<BizDataCommonResponseModel>> success = CustomApiResult.success(null);
        List<Map<String, Object>> retList = (List<Map<String, Object>>) result.get("result");
        // Local failures are prepended to this same list beforehand, so it is empty only when
        // there were no local failures and the helper returned no rows.
        if (retList == null || retList.size() == 0) {
            return success;
        }

        List<BizDataCommonResponseModel> retModelList = new ArrayList<>(retList.size());
        for (Map<String, Object> retMap : retList) {
            BizDataCommonResponseModel retModel = new BizDataCommonResponseModel();
            buildCommonAddResponse(retModel, retMap);
            retModelList.add(retModel);
        }
        success.setData(retModelList);
        return success;
    }

    /**
     * Copies one result map into a response model. For failures, errormsg prefers the map's own
     * message and falls back to the enum description.
     */
    private void buildCommonAddResponse(BizDataCommonResponseModel retModel, Map<String, Object> retMap) {
        String bizdatacode = (String) retMap.get("bizdatacode");
        retModel.setBizdatacode(bizdatacode);
        String status = (String) retMap.get("status");
        retModel.setStatus(status);
        String errorCode = (String) retMap.get("errorcode");
        retModel.setErrorcode(errorCode);
        // With no error code, errormsg stays unset even if the map holds one.
        if (SWCStringUtils.isNotEmpty(errorCode)) {
            String errorMsg = (String) retMap.get("errormsg");
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                retModel.setErrormsg(errorMsg);
            } else {
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
            }
        }
        // calpayrollid and salaryfileid are copied even when absent, so local failure rows from
        // failList get nulls here.
        Long calpayrollid = (Long) retMap.get("calpayrollid");
        retModel.setCalpayrollid(calpayrollid);
        Long salaryfileid = (Long) retMap.get("salaryfileid");
        retModel.setSalaryfileid(salaryfileid);
        // Per-property errors are attached only when the helper reports at least one.
        List<Map<String, Object>> bzItemPropErrorList = (List<Map<String, Object>>) retMap.get("properrorinfo");
        if (bzItemPropErrorList != null && bzItemPropErrorList.size() > 0) {
            List<BizItemPropErrorResponseModel> propRetModelList = new ArrayList<>(bzItemPropErrorList.size());
            for (Map<String, Object> map : bzItemPropErrorList) {
                BizItemPropErrorResponseModel propRetModel = new BizItemPropErrorResponseModel();
                propRetModel.setBizitempropid((Long) map.get("bizitempropid"));
                propRetModel.setBizitempropnumber((String) map.get("bizitempropnumber"));
                propRetModel.setBizitempropname((String) map.get("bizitempropname"));
                String propErrorCode = (String) map.get("errorcode");
                propRetModel.setErrorcode(propErrorCode);
                // Property messages always come from the enum description, unlike the row-level
                // message above.
                if (SWCStringUtils.isNotEmpty(propErrorCode)) {
                    propRetModel.setErrormsg(BizDataFailStatusEnum.getDesc(propErrorCode));
                }
                propRetModelList.add(propRetModel);
            }
            retModel.setProperrorinfo(propRetModelList);
        }
    }

    /**
     * Looks up payroll groups by organisation number, country number or both. Each given number
     * must resolve to an id first, and an unresolved number is answered with a success result
     * holding a single error model. Missing numbers are passed to the helper as null ids.
     */
    public CustomApiResult<List<QueryPayRollGroupResponseModel>> getPayRollGroups(String orgnumber, String countrynumber) {
        // 两个参数至少填一个
        if (SWCStringUtils.isEmpty(orgnumber) && SWCStringUtils.isEmpty(countrynumber)) {
            // Only the case where both numbers are empty fails the whole call; the other lookup
            // errors below are returned as data.
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1084.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<QueryPayRollGroupResponseModel>> fail = CustomApiResult.fail(errorCode, errorMsg);
            return fail;
        }

        BizDataServiceHelper helper = new BizDataServiceHelper();
        Long orgId = null;
        // 检查组织主键id
        if (SWCStringUtils.isNotEmpty(orgnumber)) {
            List<String> orgNumberList = new ArrayList<>(2);
            orgNumberList.add(orgnumber);
            // bos_org is resolved without filters; any organisation with this number counts.
            Map<String, Long> orgRelationMap = helper.buildBaseDataIdAndNumberRelation("bos_org", orgNumberList, null);
            if (orgRelationMap == null || orgRelationMap.size() == 0) {
                QueryPayRollGroupResponseModel retModel = new QueryPayRollGroupResponseModel();
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1086.getCode();
                retModel.setErrorcode(errorCode);
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                List<QueryPayRollGroupResponseModel> retList = new ArrayList<>(2);
                CustomApiResult<List<QueryPayRollGroupResponseModel>> success = CustomApiResult.success(null);
                retList.add(retModel);
                success.setData(retList);
                return success;
            }
            // With a one-element lookup the map holds at most this number, so orgId is its id.
            orgId = orgRelationMap.get(orgnumber);
        }

        Long countryId = null;
        // 检查国家地区主键id
        if (SWCStringUtils.isNotEmpty(countrynumber)) {
            List<String> countryNumberList = new ArrayList<>(2);
            countryNumberList.add(countrynumber);
            // Same pattern for bd_country, reporting FAILSTATUS_1087 when the number is unknown.
            Map<String, Long> countryRelationMap = helper.buildBaseDataIdAndNumberRelation("bd_country", countryNumberList, null);
            if (countryRelationMap == null || countryRelationMap.size() == 0) {
                QueryPayRollGroupResponseModel retModel = new QueryPayRollGroupResponseModel();
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1087.getCode();
                retModel.setErrorcode(errorCode);
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                List<QueryPayRollGroupResponseModel> retList = new ArrayList<>(2);
                CustomApiResult<List<QueryPayRollGroupResponseModel>> success = CustomApiResult.success(null);
                retList.add(retModel);
                success.setData(retList);
                return success;
            }
            countryId = countryRelationMap.get(countrynumber);
        }

        // Either id may be null here, but not both, because of the check at the top.
        List<Map<String, Object>> payRollGroupList = helper.getPayRollGroupsInfo(orgId, countryId);
        logger.info("getPayRollGroupsInfo result is: {}.", payRollGroupList);
        // No groups gives a success with an empty list, not null data.
        if (payRollGroupList == null || payRollGroupList.size() == 0) {
            CustomApiResult<List<QueryPayRollGroupResponseModel>> success = CustomApiResult.success(null);
            success.setData(new ArrayList<>(0));
            return success;
        }

        List<QueryPayRollGroupResponseModel> retModelList = new ArrayList<>(payRollGroupList.size());
        CustomApiResult<List<QueryPayRollGroupResponseModel>> success = CustomApiResult.success(null);
        for (Map<String, Object> payRollGroupMap : payRollGroupList) {
            QueryPayRollGroupResponseModel retModel = new QueryPayRollGroupResponseModel();
            retModel.setBoid((Long) payRollGroupMap.get("boid"));
            retModel.setOrgid((Long) payRollGroupMap.get("orgid"));
            retModel.setOrgnumber((String) payRollGroupMap.get("orgnumber"));
            retModel.setOrgname((String) payRollGroupMap.get("orgname"));
            retModel.setCountryid((Long) payRollGroupMap.get("countryid"));
            retModel.setCountrynumber((String) payRollGroupMap.get("countrynumber"));
            retModel.setCountryname((String) payRollGroupMap.get("countryname"));
            retModel.setCurrencyid((Long) payRollGroupMap.get("currencyid"));
            retModel.setCurrencynumber((String) payRollGroupMap.get("currencynumber"));
            retModel.setCurrencyname((String) payRollGroupMap.get("currencyname"));
            retModelList.add(retModel);
        }
        success.setData(retModelList);
        return success;
    }

    /**
     * Resolves every distinct salary file number in one query, restricted to records whose status
     * is "C", enable is "1" and iscurrentversion is "1". Rows whose number is missing from the
     * result, or maps to 0, are added to failList with FAILSTATUS_1032.
     */
    private List<BizDataSalaryFileMapModel> salaryFileCheck(List<BizDataSalaryFileMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheFileMap) {
        // A set, so ten rows sharing one salary file number cause a single lookup entry.
        Set<String> cacheFileNumberSet = new HashSet<>(dataModelList.size());
        for (BizDataSalaryFileMapModel salaryFileModel : dataModelList) {
            String salaryFileNumber = salaryFileModel.getSalaryfilenumber();
            cacheFileNumberSet.add(salaryFileNumber);
        }
        // A salary file that fails any of the three conditions is treated as not found and the row
        // fails.
        List<QFilter> fileFilterList = new ArrayList<>(3);
        fileFilterList.add(new QFilter("status", "=", "C"));
        fileFilterList.add(new QFilter("enable", "=", "1"));
        fileFilterList.add(new QFilter("iscurrentversion", "=", "1"));
        // The helper's map is copied into the caller's cache, which is later read by
        // buildBizDataBySalaryFile.
        Map<String, Long> salaryFileMap = helper.buildBaseDataIdAndNumberRelation("hsas_salaryfile", new ArrayList<>(cacheFileNumberSet), fileFilterList);
        cacheFileMap.putAll(salaryFileMap);

        List<BizDataSalaryFileMapModel> fileSuccList = new ArrayList<>(10);
        for (BizDataSalaryFileMapModel salaryFileModel : dataModelList) {
            String salaryFileNumber = salaryFileModel.getSalaryfilenumber();
            Long salaryFileId = salaryFileMap.get(salaryFileNumber);
            // An id of 0 is treated the same as a missing one. The Long is unboxed for the
            // comparison, which is reached only when the id is not null.
            if (salaryFileId == null || salaryFileId == 0) {
                Map<String, Object> failMap = new HashMap<>(6);
                failMap.put("bizdatacode", salaryFileModel.getBizdatacode());
                failMap.put("status", "0");
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1032.getCode();
                failMap.put("errorcode", errorCode);
                failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                failList.add(failMap);
                continue;
            }
            fileSuccList.add(salaryFileModel);
        }
        return fileSuccList;
    }

    /**
     * Resolves business item numbers of the salary-file rows with status "C" and enable "1".
     * Unknown items are recorded with FAILSTATUS_1021.
     */
    private List<BizDataSalaryFileMapModel> bizItemCheck(List<BizDataSalaryFileMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheBizItemMap) {
        Set<String> cacheBizItemSet = new HashSet<>(dataModelList.size());
        for (BizDataSalaryFileMapModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            cacheBizItemSet.add(bizItemNumber);
        }
        List<QFilter> bizItemFilterList = new ArrayList<>(3);
        bizItemFilterList.add(new QFilter("status", "=", "C"));
        bizItemFilterList.add(new QFilter("enable", "=", "1"));
        // Distinct numbers only; the result is copied into cacheBizItemMap before the per-row loop
        // reads it.
        Map<String, Long> bizItemMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem", new ArrayList<>(cacheBizItemSet), bizItemFilterList);
        cacheBizItemMap.putAll(bizItemMap);
        List<BizDataSalaryFileMapModel> bizItemSuccList = new ArrayList<>(10);
        for (BizDataSalaryFileMapModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            // Reads from the caller's cache rather than the fresh map; both hold the same entries
            // at this point unless the cache was passed in with entries already in it.
            Long bizItemId = cacheBizItemMap.get(bizItemNumber);
            if (bizItemId == null || bizItemId == 0) {
                Map<String, Object> failMap = new HashMap<>(6);
                failMap.put("bizdatacode", dataModel.getBizdatacode());
                failMap.put("status", "0");
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
                failMap.put("errorcode", errorCode);
                failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                failList.add(failMap);
                continue;
            }
            bizItemSuccList.add(dataModel);
        }
        return bizItemSuccList;
    }

    /**
     * The depemp copy of bizItemCheck, with the same filters, error code and cache handling.
     */
    private List<BizDataDepempMapModel> bizItemDepempCheck(List<BizDataDepempMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheBizItemMap) {
        Set<String> cacheBizItemSet = new HashSet<>(dataModelList.size());
        for (BizDataDepempMapModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            cacheBizItemSet.add(bizItemNumber);
        }
        List<QFilter> bizItemFilterList = new ArrayList<>(3);
        bizItemFilterList.add(new QFilter("status", "=", "C"));
        bizItemFilterList.add(new QFilter("enable", "=", "1"));
        Map<String, Long> bizItemMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem", new ArrayList<>(cacheBizItemSet), bizItemFilterList);
        cacheBizItemMap.putAll(bizItemMap);
        List<BizDataDepempMapModel> bizItemSuccList = new ArrayList<>(10);
        for (BizDataDepempMapModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            Long bizItemId = cacheBizItemMap.get(bizItemNumber);
            if (bizItemId == null || bizItemId == 0) {
                Map<String, Object> failMap = new HashMap<>(6);
                failMap.put("bizdatacode", dataModel.getBizdatacode());
                failMap.put("status", "0");
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
                failMap.put("errorcode", errorCode);
                failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                failList.add(failMap);
                continue;
            }
            bizItemSuccList.add(dataModel);
        }
        return bizItemSuccList;
    }

    /**
     * Checks calculation frequency numbers against hsbs_calfrequency records with status "C" and
     * enable "1". An empty number is optional and passes. Only non-empty numbers that do not
     * resolve fail, with FAILSTATUS_1042.
     */
    private List<BizDataSalaryFileMapModel> frequencyCheck(List<BizDataSalaryFileMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheFrequencyMap) {
        Set<String> cacheFrequencySet = new HashSet<>(dataModelList.size());
        for (BizDataSalaryFileMapModel dataModel : dataModelList) {
            String calfrequencynumber = dataModel.getCalfrequencynumber();
            if (SWCStringUtils.isEmpty(calfrequencynumber)) {
                continue;
            }
            cacheFrequencySet.add(calfrequencynumber);
        }
        List<BizDataSalaryFileMapModel> frequencySuccList = new ArrayList<>(dataModelList.size());
        // When no row names a frequency, the query is skipped and the input list is returned as
        // is, leaving cacheFrequencyMap empty.
        if (cacheFrequencySet.size() > 0) {
            List<QFilter> frequencyFilterList = new ArrayList<>(3);
            frequencyFilterList.add(new QFilter("status", "=", "C"));
            frequencyFilterList.add(new QFilter("enable", "=", "1"));
            Map<String, Long> frequencyMap = helper.buildBaseDataIdAndNumberRelation("hsbs_calfrequency", new ArrayList<>(cacheFrequencySet), frequencyFilterList);
            cacheFrequencyMap.putAll(frequencyMap);
            for (BizDataSalaryFileMapModel dataModel : dataModelList) {
                String calfrequencynumber = dataModel.getCalfrequencynumber();
                // Inside the loop, rows without a number are kept in their original order among
                // the validated ones.
                if (SWCStringUtils.isEmpty(calfrequencynumber)) {
                    frequencySuccList.add(dataModel);
                    continue;
                }
                Long frequencyId = cacheFrequencyMap.get(calfrequencynumber);
                if (frequencyId == null || frequencyId == 0) {
                    Map<String, Object> failMap = new HashMap<>(6);
                    failMap.put("bizdatacode", dataModel.getBizdatacode());
                    failMap.put("status", "0");
                    String errorCode = BizDataFailStatusEnum.FAILSTATUS_1042.getCode();
                    failMap.put("errorcode", errorCode);
                    failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                    failList.add(failMap);
                    continue;
                }
                frequencySuccList.add(dataModel);
            }
        } else {
            // The returned list is then the caller's own list instance, not a copy.
            frequencySuccList = dataModelList;
        }
        return frequencySuccList;
    }

    /**
     * The depemp copy of frequencyCheck; the empty-number and skipped-query behaviour is the same.
     */
    private List<BizDataDepempMapModel> frequencyDepempCheck(List<BizDataDepempMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheFrequencyMap) {
        Set<String> cacheFrequencySet = new HashSet<>(dataModelList.size());
        for (BizDataDepempMapModel dataModel : dataModelList) {
            String calfrequencynumber = dataModel.getCalfrequencynumber();
            if (SWCStringUtils.isEmpty(calfrequencynumber)) {
                continue;
            }
            cacheFrequencySet.add(calfrequencynumber);
        }
        List<BizDataDepempMapModel> frequencySuccList = new ArrayList<>(dataModelList.size());
        if (cacheFrequencySet.size() > 0) {
            List<QFilter> frequencyFilterList = new ArrayList<>(3);
            frequencyFilterList.add(new QFilter("status", "=", "C"));
            frequencyFilterList.add(new QFilter("enable", "=", "1"));
            Map<String, Long> frequencyMap = helper.buildBaseDataIdAndNumberRelation("hsbs_calfrequency", new ArrayList<>(cacheFrequencySet), frequencyFilterList);
            cacheFrequencyMap.putAll(frequencyMap);
            for (BizDataDepempMapModel dataModel : dataModelList) {
                String calfrequencynumber = dataModel.getCalfrequencynumber();
                if (SWCStringUtils.isEmpty(calfrequencynumber)) {
                    frequencySuccList.add(dataModel);
                    continue;
                }
                Long frequencyId = cacheFrequencyMap.get(calfrequencynumber);
                if (frequencyId == null || frequencyId == 0) {
                    Map<String, Object> failMap = new HashMap<>(6);
                    failMap.put("bizdatacode", dataModel.getBizdatacode());
                    failMap.put("status", "0");
                    String errorCode = BizDataFailStatusEnum.FAILSTATUS_1042.getCode();
                    failMap.put("errorcode", errorCode);
                    failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                    failList.add(failMap);
                    continue;
                }
                frequencySuccList.add(dataModel);
            }
        } else {
            frequencySuccList = dataModelList;
        }
        return frequencySuccList;
    }

    /**
     * Same optional-field pattern for currencies: distinct non-empty numbers are resolved against
     * bd_currency with status "C" and enable "1", and unresolved ones fail with FAILSTATUS_1089.
     */
    private List<BizDataSalaryFileMapModel> currencyCheck(List<BizDataSalaryFileMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheCurrencyMap) {
        Set<String> cacheCurrencySet = new HashSet<>(dataModelList.size());
        for (BizDataSalaryFileMapModel dataModel : dataModelList) {
            String currencynumber = dataModel.getCurrencynumber();
            if (SWCStringUtils.isEmpty(currencynumber)) {
                continue;
            }
            cacheCurrencySet.add(currencynumber);
        }
        List<BizDataSalaryFileMapModel> currencySuccList = new ArrayList<>(dataModelList.size());
        if (cacheCurrencySet.size() > 0) {
            List<QFilter> currencyFilterList = new ArrayList<>(3);
            currencyFilterList.add(new QFilter("status", "=", "C"));
            currencyFilterList.add(new QFilter("enable", "=", "1"));
            Map<String, Long> currencyMap = helper.buildBaseDataIdAndNumberRelation("bd_currency", new ArrayList<>(cacheCurrencySet), currencyFilterList);
            cacheCurrencyMap.putAll(currencyMap);
            for (BizDataSalaryFileMapModel dataModel : dataModelList) {
                String currencynumber = dataModel.getCurrencynumber();
                if (SWCStringUtils.isEmpty(currencynumber)) {
                    currencySuccList.add(dataModel);
                    continue;
                }
                Long currencyId = cacheCurrencyMap.get(currencynumber);
                if (currencyId == null || currencyId == 0) {
                    Map<String, Object> failMap = new HashMap<>(6);
                    failMap.put("bizdatacode", dataModel.getBizdatacode());
                    failMap.put("status", "0");
                    String errorCode = BizDataFailStatusEnum.FAILSTATUS_1089.getCode();
                    failMap.put("errorcode", errorCode);
                    failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                    failList.add(failMap);
                    continue;
                }
                currencySuccList.add(dataModel);
            }
        } else {
            // No currency numbers at all: no query, and the input list is passed through.
            currencySuccList = dataModelList;
        }
        return currencySuccList;
    }

    /**
     * The depemp copy of currencyCheck.
     */
    private List<BizDataDepempMapModel> currencyDepempCheck(List<BizDataDepempMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheCurrencyMap) {
        Set<String> cacheCurrencySet = new HashSet<>(dataModelList.size());
        for (BizDataDepempMapModel dataModel : dataModelList) {
            String currencynumber = dataModel.getCurrencynumber();
            if (SWCStringUtils.isEmpty(currencynumber)) {
                continue;
            }
            cacheCurrencySet.add(currencynumber);
        }
        List<BizDataDepempMapModel> currencySuccList = new ArrayList<>(dataModelList.size());
        if (cacheCurrencySet.size() > 0) {
            List<QFilter> currencyFilterList = new ArrayList<>(3);
            currencyFilterList.add(new QFilter("status", "=", "C"));
            currencyFilterList.add(new QFilter("enable", "=", "1"));
            Map<String, Long> currencyMap = helper.buildBaseDataIdAndNumberRelation("bd_currency", new ArrayList<>(cacheCurrencySet), currencyFilterList);
            cacheCurrencyMap.putAll(currencyMap);
            for (BizDataDepempMapModel dataModel : dataModelList) {
                String currencynumber = dataModel.getCurrencynumber();
                if (SWCStringUtils.isEmpty(currencynumber)) {
                    currencySuccList.add(dataModel);
                    continue;
                }
                Long currencyId = cacheCurrencyMap.get(currencynumber);
                if (currencyId == null || currencyId == 0) {
                    Map<String, Object> failMap = new HashMap<>(6);
                    failMap.put("bizdatacode", dataModel.getBizdatacode());
                    failMap.put("status", "0");
                    String errorCode = BizDataFailStatusEnum.FAILSTATUS_1089.getCode();
                    failMap.put("errorcode", errorCode);
                    failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                    failList.add(failMap);
                    continue;
                }
                currencySuccList.add(dataModel);
            }
        } else {
            currencySuccList = dataModelList;
        }
        return currencySuccList;
    }

    /**
     * Collects every non-empty property number across all rows and their property lists, then
     * resolves them against hsbs_bizitemprop with status "C" and enable "1". A row fails with
     * FAILSTATUS_1025 as soon as one of its property numbers does not resolve.
     */
    private List<BizDataSalaryFileMapModel> bizItemPropCheck(List<BizDataSalaryFileMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheBizItemPropMap) {
        Set<String> bizItemPropSet = new HashSet<>(16);
        for (BizDataSalaryFileMapModel dataModel : dataModelList) {
            List<BizItemPropDataModel> propdatalist = dataModel.getPropdatalist();
            // Rows without properties add nothing to the lookup; in the second loop they pass
            // directly.
            if (propdatalist == null || propdatalist.size() == 0) {
                continue;
            }
            for (BizItemPropDataModel bizItemPropDataModel : propdatalist) {
                String propNumber = bizItemPropDataModel.getBizitempropnumber();
                if (SWCStringUtils.isEmpty(propNumber)) {
                    continue;
                }
                bizItemPropSet.add(propNumber);
            }
        }
        List<BizDataSalaryFileMapModel> propSuccList = new ArrayList<>(dataModelList.size());
        // When no property numbers exist, the lookup and the second loop are both skipped.
        if (bizItemPropSet.size() > 0) {
            List<QFilter> propFilterList = new ArrayList<>(3);
            propFilterList.add(new QFilter("status", "=", "C"));
            propFilterList.add(new QFilter("enable", "=", "1"));
            Map<String, Long> bizItemPropMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitemprop", new ArrayList<>(bizItemPropSet), propFilterList);
            cacheBizItemPropMap.putAll(bizItemPropMap);
            for (BizDataSalaryFileMapModel dataModel : dataModelList) {
                List<BizItemPropDataModel> propdatalist = dataModel.getPropdatalist();
                if (propdatalist == null || propdatalist.size() == 0) {
                    propSuccList.add(dataModel);
                    continue;
                }
                boolean isStop = false;
                // The loop stops at the first unknown property, so a row with three unknown
                // properties adds only one entry to failList. Example: props [P1 known, P2
                // unknown, P3 unknown] gives one FAILSTATUS_1025 entry and the row is dropped.
                for (BizItemPropDataModel bizItemPropDataModel : propdatalist) {
                    String propNumber = bizItemPropDataModel.getBizitempropnumber();
                    if (SWCStringUtils.isNotEmpty(propNumber)) {
                        Long propId = cacheBizItemPropMap.get(propNumber);
                        if (propId == null || propId == 0) {
                            Map<String, Object> failMap = new HashMap<>(6);
                            failMap.put("bizdatacode", dataModel.getBizdatacode());
                            failMap.put("status", "0");
                            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1025.getCode();
                            failMap.put("errorcode", errorCode);
                            failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                            failList.add(failMap);
                            isStop = true;
                            break;
                        }
                    }
                }
                if (isStop) {
                    continue;
                }
                propSuccList.add(dataModel);
            }
        } else {
            propSuccList = dataModelList;
        }
        return propSuccList;
    }

    /**
     * The depemp copy of bizItemPropCheck, with the same stop-at-first-unknown rule per row.
     */
    private List<BizDataDepempMapModel> bizItemPropDepempCheck(List<BizDataDepempMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheBizItemPropMap) {
        Set<String> bizItemPropSet = new HashSet<>(16);
        for (BizDataDepempMapModel dataModel : dataModelList) {
            List<BizItemPropDataModel> propdatalist = dataModel.getPropdatalist();
            if (propdatalist == null || propdatalist.size() == 0) {
                continue;
            }
            for (BizItemPropDataModel bizItemPropDataModel : propdatalist) {
                String propNumber = bizItemPropDataModel.getBizitempropnumber();
                if (SWCStringUtils.isEmpty(propNumber)) {
                    continue;
                }
                bizItemPropSet.add(propNumber);
            }
        }
        List<BizDataDepempMapModel> propSuccList = new ArrayList<>(dataModelList.size());
        if (bizItemPropSet.size() > 0) {
            List<QFilter> propFilterList = new ArrayList<>(3);
            propFilterList.add(new QFilter("status", "=", "C"));
            propFilterList.add(new QFilter("enable", "=", "1"));
            Map<String, Long> bizItemPropMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitemprop", new ArrayList<>(bizItemPropSet), propFilterList);
            cacheBizItemPropMap.putAll(bizItemPropMap);
            for (BizDataDepempMapModel dataModel : dataModelList) {
                List<BizItemPropDataModel> propdatalist = dataModel.getPropdatalist();
                if (propdatalist == null || propdatalist.size() == 0) {
                    propSuccList.add(dataModel);
                    continue;
                }
                boolean isStop = false;
                for (BizItemPropDataModel bizItemPropDataModel : propdatalist) {
                    String propNumber = bizItemPropDataModel.getBizitempropnumber();
                    if (SWCStringUtils.isNotEmpty(propNumber)) {
                        Long propId = cacheBizItemPropMap.get(propNumber);
                        if (propId == null || propId == 0) {
                            Map<String, Object> failMap = new HashMap<>(6);
                            failMap.put("bizdatacode", dataModel.getBizdatacode());
                            failMap.put("status", "0");
                            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1025.getCode();
                            failMap.put("errorcode", errorCode);
                            failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                            failList.add(failMap);
                            isStop = true;
                            break;
                        }
                    }
                }
                if (isStop) {
                    continue;
                }
                propSuccList.add(dataModel);
            }
        } else {
            propSuccList = dataModelList;
        }
        return propSuccList;
    }

    /**
     * Resolves the action numbers of rows that carry person change info, using hbss_action with
     * status "C" and enable "1". Rows without the block, or with an empty action number, pass. An
     * unresolved number fails the row with FAILSTATUS_1026.
     */
    private List<BizDataSalaryFileMapModel> actionCheck(List<BizDataSalaryFileMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheActionMap) {
        Set<String> actionSet = new HashSet<>(16);
        for (BizDataSalaryFileMapModel dataModel : dataModelList) {
            PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
            if (personChangeModel == null) {
                continue;
            }
            String actionNumber = personChangeModel.getActionnumber();
            if (SWCStringUtils.isEmpty(actionNumber)) {
                continue;
            }
            actionSet.add(actionNumber);
        }
        List<BizDataSalaryFileMapModel> actionSuccList = new ArrayList<>(dataModelList.size());
        // Skipped when no row names an action, and the input list is returned unchanged.
        if (actionSet.size() > 0) {
            List<QFilter> actionFilterList = new ArrayList<>(3);
            actionFilterList.add(new QFilter("status", "=", "C"));
            actionFilterList.add(new QFilter("enable", "=", "1"));
            Map<String, Long> actionMap = helper.buildBaseDataIdAndNumberRelation("hbss_action", new ArrayList<>(actionSet), actionFilterList);
            cacheActionMap.putAll(actionMap);
            for (BizDataSalaryFileMapModel dataModel : dataModelList) {
                PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
                if (personChangeModel == null) {
                    actionSuccList.add(dataModel);
                    continue;
                }
                String actionNumber = personChangeModel.getActionnumber();
                // A change block with an empty action number passes here, and buildBizCommonData
                // then sends it as an empty map.
                if (SWCStringUtils.isNotEmpty(actionNumber)) {
                    Long actionId = cacheActionMap.get(actionNumber);
                    if (actionId == null || actionId == 0) {
                        Map<String, Object> failMap = new HashMap<>(6);
                        failMap.put("bizdatacode", dataModel.getBizdatacode());
                        failMap.put("status", "0");
                        String errorCode = BizDataFailStatusEnum.FAILSTATUS_1026.getCode();
                        failMap.put("errorcode", errorCode);
                        failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                        failList.add(failMap);
                        continue;
                    }
                }
                actionSuccList.add(dataModel);
            }
        } else {
            // As in the other optional checks, the caller's list instance is returned when there
            // is nothing to check.
            actionSuccList = dataModelList;
        }
        return actionSuccList;
    }

    /**
     * The depemp copy of actionCheck.
     */
    private List<BizDataDepempMapModel> actionDepempCheck(List<BizDataDepempMapModel> dataModelList, BizDataServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheActionMap) {
        Set<String> actionSet = new HashSet<>(16);
        for (BizDataDepempMapModel dataModel : dataModelList) {
            PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
            if (personChangeModel == null) {
                continue;
            }
            String actionNumber = personChangeModel.getActionnumber();
            if (SWCStringUtils.isEmpty(actionNumber)) {
                continue;
            }
            actionSet.add(actionNumber);
        }
        List<BizDataDepempMapModel> actionSuccList = new ArrayList<>(dataModelList.size());
        if (actionSet.size() > 0) {
            List<QFilter> actionFilterList = new ArrayList<>(3);
            actionFilterList.add(new QFilter("status", "=", "C"));
            actionFilterList.add(new QFilter("enable", "=", "1"));
            Map<String, Long> actionMap = helper.buildBaseDataIdAndNumberRelation("hbss_action", new ArrayList<>(actionSet), actionFilterList);
            cacheActionMap.putAll(actionMap);
            for (BizDataDepempMapModel dataModel : dataModelList) {
                PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
                if (personChangeModel == null) {
                    actionSuccList.add(dataModel);
                    continue;
                }
                String actionNumber = personChangeModel.getActionnumber();
                if (SWCStringUtils.isNotEmpty(actionNumber)) {
                    Long actionId = cacheActionMap.get(actionNumber);
                    if (actionId == null || actionId == 0) {
                        Map<String, Object> failMap = new HashMap<>(6);
                        failMap.put("bizdatacode", dataModel.getBizdatacode());
                        failMap.put("status", "0");
                        String errorCode = BizDataFailStatusEnum.FAILSTATUS_1026.getCode();
                        failMap.put("errorcode", errorCode);
                        failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                        failList.add(failMap);
                        continue;
                    }
                }
                actionSuccList.add(dataModel);
            }
        } else {
            actionSuccList = dataModelList;
        }
        return actionSuccList;
    }

    /**
     * Converts the local failure maps into response models and wraps them in a success result. The
     * per-row status "0" and error code tell the caller that the rows were rejected. This is used
     * whenever a check stage leaves no rows to send, so the helper is never called on that path.
     */
    private CustomApiResult<List<BizDataCommonResponseModel>> buildFailErrorInfo(List<Map<String, Object>> failList) {
        CustomApiResult<List<BizDataCommonResponseModel>> success = CustomApiResult.success(null);
        List<BizDataCommonResponseModel> retList = new ArrayList<>(failList.size());
        for (Map<String, Object> failMap : failList) {
            BizDataCommonResponseModel retModel = new BizDataCommonResponseModel();
            retModel.setBizdatacode((String) failMap.get("bizdatacode"));
            retModel.setStatus((String) failMap.get("status"));
            retModel.setErrorcode((String) failMap.get("errorcode"));
            retModel.setErrormsg((String) failMap.get("errormsg"));
            retList.add(retModel);
        }
        success.setData(retList);
        return success;
    }
}
