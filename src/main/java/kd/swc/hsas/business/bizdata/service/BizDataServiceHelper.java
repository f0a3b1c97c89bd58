package kd.swc.hsas.business.bizdata.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.bizdata.IBizDataSynExtService;
import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

public class BizDataServiceHelper {

    public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

    /**
     * Page size for the asynchronous person-change submission in getBizDataList. With 2500 queued
     * requests, the pool task makes three calls of 1000, 1000 and 500 entries.
     */
    private static final int PERSONCHANGE_BATCHSIZE = 1000;



    /**
     * Upper bound on the day count that getBizDatas accepts between startdate and enddate, as
     * SWCDataTimeUtils.getTwoDateBetweenDays counts it. The same value is the argument formatted
     * into the 1083 message, so changing it changes both the limit and the text callers see.
     */
    private static final int BETWEEN_DAYS = 365;




    /**
     * 同步业务数据
     * @param params
     * @return Map<String, Object>
     *
     */
    public Map<String, Object> synBizData(Map<String, Object> params) {
        // Runs the sync in the mode where each record names a depempid and an employeeid. The
        // salary file is then found by matching the depemp against the record's bsed, not passed
        // in by the caller.
        boolean bySalaryFile = false;
        return this.dealBizData(params, bySalaryFile);
    }

    /**
     * 按薪资档案同步业务数据
     * @param params
     * @return Map<String, Object>
     */
    public Map<String, Object> synBizDataBySalaryFile(Map<String, Object> params) {
        // Runs the sync in the mode where each record carries its salaryfileid. The ids are only
        // checked against the files that SalaryFileServiceHelper.filterSalaryFileById accepts. No
        // depemp matching takes place, and the end dates of the person's other salary files are
        // not adjusted, because the depemp relation map stays empty in this mode.
        boolean bySalaryFile = true;
        return this.dealBizData(params, bySalaryFile);
    }

    /**
     * 查询业务数据（按业务项目、开始日期、结束日期查询业务数据）
     * @param params
     * @return List<Map<String, Object>>
     */
    public List<Map<String,Object>> getBizDatas(Map<String,Object> params){
        // A validation failure returns a list holding one map with only errorcode and errormsg.
        // Callers must tell an error reply from data rows by their keys. A valid query that finds
        // nothing returns an empty list, not an error.
        log.info("getBizDatas params is :{}",String.valueOf(JSON.toJSON(params)));
        List<Map<String,Object>> retList = new ArrayList<>(10);
        //业务项目
        Long bizitemid = (Long)params.get("bizitemid");
        //日期参数检查
        Date startdate = (Date)params.get("startdate");
        Date enddate = (Date)params.get("enddate");
        // A zero bizitemid counts as missing. A missing item or date is reported with 1080 before
        // any other check runs.
        if(bizitemid == null || bizitemid == 0 || startdate == null || enddate == null){
            retList.add(this.getBizDataErrorInfo(BizDataFailStatusEnum.FAILSTATUS_1080.getCode(),null));
            return retList;
        }
        //至少选一个人员
        String empnumber =  (String)params.get("empnumber");
        Set<Long> salaryfileidset =  (Set<Long>)params.get("salaryfileidset");
        Long depempid = (Long)params.get("depempid");
        // At least one person criterion is required: a non-empty empnumber, a non-empty
        // salaryfileidset or a non-zero depempid. The set is read through an unchecked cast, so it
        // must hold Long values, because it is later intersected with Long ids and used in an "in"
        // filter.
        if(SWCStringUtils.isEmpty(empnumber) && (salaryfileidset == null || salaryfileidset.size() == 0)
                && (depempid == null || depempid == 0)){
            retList.add(this.getBizDataErrorInfo(BizDataFailStatusEnum.FAILSTATUS_1081.getCode(),null));
            return retList;
        }
        //开始日期应早于或等于结束日期
        if(startdate.getTime() > enddate.getTime()){
            retList.add(this.getBizDataErrorInfo(BizDataFailStatusEnum.FAILSTATUS_1082.getCode(),null));
            return retList;
        }
        // The span check runs after the ordering check, so it only sees a non-negative span. Any
        // count above BETWEEN_DAYS fails with 1083, and that message is built by MessageFormat
        // with 365 as its argument instead of the plain enum description.
        long days = SWCDateTimeUtils.getTwoDateBetweenDays(startdate,enddate);
        if(days > BETWEEN_DAYS){
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1083.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            retList.add(this.getBizDataErrorInfo(errorCode,MessageFormat.format(errorMsg,BETWEEN_DAYS)));
            return retList;
        }
        //入参有部门员工ID时，根据部门员工ID匹配薪资档案
        List<Long> matchSalaryFileList = null;
        // When a depempid is given, it is matched through a one-element request list, and only the
        // first reply's matchSalaryFileIds is used. If no reply or no ids come back,
        // matchSalaryFileList stays null, and getSalaryFileQfilter then turns the depemp criterion
        // into a filter that matches nothing.
        if(depempid != null && depempid != 0){
            List<Map<String,Object>> paramList = new ArrayList<>(1);
            Map<String,Object> paramMap = new HashMap<>(2);
            paramMap.put("depEmpId",depempid);
            paramList.add(paramMap);
            SalaryFileServiceHelper salaryFileHelper = new SalaryFileServiceHelper();
            List<Map<String,Object>> salaryFileRsMap = salaryFileHelper.matchSalaryFile(paramList);
            if(salaryFileRsMap != null && salaryFileRsMap.size() > 0){
                Map<String,Object> matchSalaryFileMap = salaryFileRsMap.get(0);
                matchSalaryFileList = (List<Long>)matchSalaryFileMap.get("matchSalaryFileIds");
            }
        }


        //-----------构造过滤条件----------
        //人员过滤条件
        QFilter salaryFileFilter = this.getSalaryFileQfilter(empnumber,salaryfileidset,depempid,matchSalaryFileList);
        //业务项目信息
        DynamicObject bizItemObj = this.getBizItemInfoById(bizitemid);
        // The item is read before querying because its cycle decides both the entity and the date
        // rule. An item that cannot be found ends the call with 1021, even though the person
        // filter was already built.
        if(SWCObjectUtils.isEmpty(bizItemObj)){
            retList.add(this.getBizDataErrorInfo(BizDataFailStatusEnum.FAILSTATUS_1021.getCode(),null));
            return retList;
        }
        QFilter bizItemFilter = new QFilter("bizitem.id", "=", bizitemid);
        //周期性类型
        boolean isRecur = false;
        String cycle = bizItemObj.getString("cycle");
        // The item counts as recurring only when cycle is exactly "1". Any other value, including
        // empty, selects the non-recurring entity and the rule based on bsed alone.
        if(SWCStringUtils.equals(cycle, "1")){
            isRecur = true;
        }
        //构造日期过滤条件
        QFilter dateFilter = this.buildDateFilter(isRecur,startdate,enddate);
        String  entityName = "hsas_nonrecurbizdata";
        if(isRecur){
            entityName = "hsas_recurbizdata";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        // The selected fields mirror the keys of each returned map: identifynumber is returned as
        // bizdatacode and datavalue as value. A field added here needs a matching put below to
        // reach the caller.
        String fields = "salaryfile.employee.empnumber,salaryfile.id,salaryfile.number,salaryfile.name,bizitem.id,bizitem.number,bizitem.name,bsed,bsled,identifynumber,auditstatus,datavalue";
        DynamicObject[] bizdatas = helper.query(fields,new QFilter[]{salaryFileFilter,bizItemFilter,dateFilter});
        if(bizdatas == null || bizdatas.length == 0){
            return retList;
        }
        for(DynamicObject bizDataObj : bizdatas){
            Map<String,Object> bizDataMap = new HashMap<>(16);
            bizDataMap.put("empnumber",bizDataObj.getString("salaryfile.employee.empnumber"));
            bizDataMap.put("salaryfileid",bizDataObj.get("salaryfile.id"));
            bizDataMap.put("salaryfilenumber",bizDataObj.getString("salaryfile.number"));
            bizDataMap.put("salaryfilename",bizDataObj.getString("salaryfile.name"));
            // depempid is not read from the rows. It is echoed back from the request, and only
            // when the caller gave a non-zero one.
            if(depempid != null && depempid != 0){
                bizDataMap.put("depempid",depempid);
            }
            bizDataMap.put("bizitemid",bizDataObj.get("bizitem.id"));
            bizDataMap.put("bizitemname",bizDataObj.getString("bizitem.name"));
            bizDataMap.put("bizitemnumber",bizDataObj.getString("bizitem.number"));
            bizDataMap.put("bsed",bizDataObj.get("bsed"));
            bizDataMap.put("bsled",bizDataObj.get("bsled"));
            bizDataMap.put("bizdatacode",bizDataObj.get("identifynumber"));
            bizDataMap.put("auditstatus",bizDataObj.get("auditstatus"));
            bizDataMap.put("value",bizDataObj.get("datavalue"));
            retList.add(bizDataMap);
        }
        return retList;
    }

    /**
     * 构造日期查询条件
     * @param isRecur
     * @param startdate
     * @param enddate
     */
    private QFilter buildDateFilter(boolean isRecur, Date startdate, Date enddate){
        // For recurring items, a row matches when its interval overlaps the requested range, and a
        // null bsled is treated as open-ended. A row starting on day 1 with no end matches a
        // request for days 10 to 20; a row for days 1 to 9 does not. Non-recurring rows match only
        // when bsed itself falls inside the range, both ends included.
        if(isRecur){
            //周期性业务：失效日期（空/大于等于开始日期），生效日期（小于等于结束日期）
            QFilter aFilter = new QFilter("bsled", ">=", startdate)
                    .or(QFilter.isNull("bsled"));
            QFilter bFilter = new QFilter("bsed", "<=", enddate);
            return aFilter.and(bFilter);
        }else{
            //一次性业务：生效日期（大于等于开始日期，小于等于结束日期）
            return new QFilter("bsed", ">=", startdate)
                    .and("bsed", "<=", enddate);
        }
    }

    /**
     * 根据主键ID获取业务项目信息
     * @param bizItemId
     * @return DynamicObject 业务项目
     */
    private DynamicObject getBizItemInfoById(Long bizItemId){
        // Only id and cycle are read, which is all getBizDatas needs to pick the entity and the
        // date rule.
        QFilter filter = new QFilter("id", "=", bizItemId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        return helper.queryOne("id,cycle", new QFilter[]{filter});
    }

    /**
     * 获取薪资档案ID过滤条件
     * @param empnumber
     * @param salaryfileidset
     * @param depempid
     * @param matchSalaryFileList
     * @return QFilter
     */
    private QFilter  getSalaryFileQfilter(String empnumber, Set<Long> salaryfileidset,
                                          Long depempid, List<Long> matchSalaryFileList) {
        //工号、薪资档案ID和部门员工ID都有值
        if (SWCStringUtils.isNotEmpty(empnumber) && salaryfileidset != null && salaryfileidset.size() > 0
                && depempid != null && depempid != 0) {
            // When a depempid was given, rows are limited to files the depemp matched. With no
            // match, the constant-false filter "1 != 1" is returned, so the query yields no rows
            // instead of silently dropping the depemp criterion.
            if (matchSalaryFileList == null || matchSalaryFileList.size() == 0) {
                return new QFilter("1", "!=", 1);
            }
            // retainAll narrows the caller's set in place. A request set {1, 2, 3} and matched
            // files [2, 3, 4] leave {2, 3}, and that same set object is what the filter uses.
            salaryfileidset.retainAll(matchSalaryFileList);
            QFilter filter = new QFilter("salaryfile.id", "in", salaryfileidset);
            filter.and("salaryfile.employee.empnumber", "=", empnumber);
            return filter;
        }
        //工号和薪资档案ID都有值
        if (SWCStringUtils.isNotEmpty(empnumber) && salaryfileidset != null && salaryfileidset.size() > 0
                && (depempid == null || depempid == 0)){
            // Without a depempid, empnumber and the id set are combined with AND. A salary file id
            // that belongs to another employee number therefore yields no row.
            QFilter filter = new QFilter("salaryfile.employee.empnumber", "=", empnumber);
            filter.and("salaryfile.id", "in", salaryfileidset);
            return filter;
        }

        //工号有值，其他无值
        if(SWCStringUtils.isNotEmpty(empnumber) &&(salaryfileidset == null || salaryfileidset.size() == 0)
                && (depempid == null || depempid == 0)){
            // Only the employee number restricts the rows here, compared through the salary file's
            // employee.
            return new QFilter("salaryfile.employee.empnumber", "=", empnumber);
        }
        //薪资档案ID和部门员工ID都有值
        if (SWCStringUtils.isEmpty(empnumber) && salaryfileidset != null && salaryfileidset.size() > 0
                && depempid != null && depempid != 0) {
            // Same rule as the first branch, without an employee number: the request ids are
            // intersected in place with the depemp's matched files, or nothing matches when the
            // depemp matched none.
            if (matchSalaryFileList == null || matchSalaryFileList.size() == 0) {
                return new QFilter("1", "!=", 1);
            }
            salaryfileidset.retainAll(matchSalaryFileList);
            return new QFilter("salaryfile.id", "in", salaryfileidset);
        }
        //部门员工ID有值
        if(SWCStringUtils.isEmpty(empnumber) &&( salaryfileidset == null || salaryfileidset.size() == 0)
                && depempid != null && depempid != 0 ){
            if (matchSalaryFileList == null || matchSalaryFileList.size() == 0) {
                return new QFilter("1", "!=", 1);
            }
            // With only a depempid, the matched file list itself becomes the id filter.
            return new QFilter("salaryfile.id", "in", matchSalaryFileList);
        }
        //薪资档案ID有值
        if(SWCStringUtils.isEmpty(empnumber) && salaryfileidset != null && salaryfileidset.size() > 0
                && (depempid == null || depempid == 0)){
            // The seven branches cover every combination of the three criteria except the one with
            // none set. That case falls through to the always-true filter at the end, and
            // getBizDatas rejects it before calling here.
            return new QFilter("salaryfile.id", "in", salaryfileidset);
        }
        //工号和部门员工ID都有值
        if(SWCStringUtils.isNotEmpty(empnumber) && (salaryfileidset == null || salaryfileidset.size() == 0)
                && depempid != null && depempid != 0){
            // The employee number and the depemp are combined: a row must belong to a matched file
            // and also to that employee number.
            if (matchSalaryFileList == null || matchSalaryFileList.size() == 0) {
                return new QFilter("1", "!=", 1);
            }
            QFilter filter = new QFilter("salaryfile.id", "in", matchSalaryFileList);
            filter.and("salaryfile.employee.empnumber", "=", empnumber);
            return filter;
        }

        //没有人员过滤条件
        return  new QFilter("1", "=", 1);
    }



    /**
     * 生成错误信息的map
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     * @return Map<String,Object>
     */
    private Map<String,Object> getBizDataErrorInfo(String errorCode,String errorMsg){
        // An empty or null errorMsg falls back to the enum description for the code. Callers pass
        // a message only when it needs formatting, as the 1083 case does.
        Map<String,Object> retMap = new HashMap<>(2);
        retMap.put("errorcode",errorCode);
        if(SWCStringUtils.isEmpty(errorMsg)){
            retMap.put("errormsg",BizDataFailStatusEnum.getDesc(errorCode));
        }else{
            retMap.put("errormsg",errorMsg);
        }
        return retMap;
    }


    // ---- from BizDataServiceHelper.2 ----


    private Map<String, Object> dealBizData(Map<String, Object> params, boolean bySalaryFile) {
        // Works in four stages over the records in params "data": a mandatory-field pass, batch
        // value and property validation, salary-file resolution with the organization usage check,
        // and persistence through getBizDataList. resultList collects the failures of the first
        // three stages. getBizDataList reports into dataRsList, which is appended at the end.
        // errorIdentifyNums is shared by all stages: a code added there is skipped by later
        // stages, including the data-record step.
        List<Map<String, Object>> resultList = new ArrayList(params.size());
        // 设定业务数据最早生效日期
        Date earliestBsed = null;
        // 设定业务数据最晚生效日期
        Date lastBsled = null;
        if (bySalaryFile) {
            log.info("synBizDataBySalaryFile params is :{}", JSON.toJSON(params));
        } else {
            log.info("synBizData params is :{}", JSON.toJSON(params));
        }
        // 操作类型
        String operate = MapUtils.getString(params, "operate");
        // 获取来源系统
        String opSystem = MapUtils.getString(params, "opsystem");
        // 新增的业务数据List<Map>
        List<Map<String, Object>> addBizDataMapList = (List<Map<String, Object>>) params.get("data");

        // 业务项目id
        Set<Long> bizItemSet = new HashSet<Long>(16);

        // 调用薪资档案检查薪资档案所需参数
        Map<String, Object> salaryFileParamMap = null;
        // Depemp mode builds one date-based match request per record, with endDate set to the
        // record's bsed, so the file found is the one valid on the business date.
        List<Map<String, Object>> salaryFileParamList = new ArrayList<>(10);

        // Filled only for records from opsystem "hpdi" with datasources "3". These requests carry
        // no date, so the reply lists every salary file of the depemp. getBizDataList later uses
        // that list to adjust end dates on the person's other files as well.
        List<Map<String, Object>> allSalaryFileParamList = new ArrayList<>(10);

        // 存储校验校验逻辑所需参数
        List<Map<String, Object>> validateParamList = new ArrayList<>(10);
        Map<String, Object> validateParamMap = null;

        // 通过必填校验的数据
        List<Map<String, Object>> mustInputCheckSuccList = new ArrayList<>(10);

        // 错误的业务数据编码集合
        Set<String> errorIdentifyNums = new HashSet<>(16);

        // The mandatory pass. A failing record gets a 1080 result with null calpayrollid and
        // salaryfileid. Its code goes into errorIdentifyNums, and that code may itself be null
        // when bizdatacode was the missing field.
        for (Map<String, Object> bizdata : addBizDataMapList) {
            Boolean aBoolean = checkBizDataMustInput(operate, bizdata, bySalaryFile);
            String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
            // 校验不通过
            if (!aBoolean) {
                Map<String, Object> failMap = new HashMap<>();
                failMap.put("bizdatacode", bizDataCode);
                failMap.put("status", "0");
                failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1080.getCode());
                failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1080.getDesc());
                failMap.put("calpayrollid", null);
                failMap.put("salaryfileid", null);
                resultList.add(failMap);
                // 缓存错误的业务数据编码
                errorIdentifyNums.add(bizDataCode);
                continue;
            }
            // Only records that pass are validated and matched below. bizItemSet feeds the
            // recurring lookup, the item cache and the organization usage queries.
            mustInputCheckSuccList.add(bizdata);
            // 业务项目id
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);

            // 调用薪资档案检查校验薪资档案所需参数
            salaryFileParamMap = new HashMap<>(2);
            // Salary-file mode needs no match request because the file id arrives with the record.
            if (!bySalaryFile) {
                // 任职经历id
                Long depempid = MapUtils.getLong(bizdata, "depempid");
                salaryFileParamMap.put("depEmpId", depempid);
                // 业务发生时间
                Date bsed = (Date)bizdata.get("bsed");
                salaryFileParamMap.put("endDate", bsed);
                salaryFileParamList.add(salaryFileParamMap);

                String datasources = MapUtils.getString(bizdata, "datasources");
                // 不按照日期匹配档案
                if (SWCStringUtils.equals(opSystem, "hpdi") && SWCStringUtils.equals(datasources, "3")) {
                    // 存储到所有调用薪资档案的集合中
                    Map<String, Object> allSalaryFileMap = new HashMap<>(2);
                    allSalaryFileMap.put("depEmpId", depempid);
                    allSalaryFileParamList.add(allSalaryFileMap);
                }
            }

            // 调用业务数据校验业务数据属性值需要参数
            validateParamMap = new HashMap<>(4);
            // The validation request copies only what validateDataValue reads. The same
            // propdatalist object is shared with the record, not copied.
            validateParamMap.put("bizdatacode", MapUtils.getString(bizdata, "bizdatacode"));
            validateParamMap.put("bizitemid", bizItemId);
            validateParamMap.put("value", MapUtils.getString(bizdata, "value"));
            validateParamMap.put("isencrypted", MapUtils.getString(bizdata, "isencrypted"));
            validateParamMap.put("currencyid", MapUtils.getLong(bizdata, "currencyid"));
            validateParamMap.put("propdatalist", bizdata.get("propdatalist"));
            validateParamList.add(validateParamMap);
        }

        // 获取业务项目对应属性隐射关系
        Map<Long, DynamicObject> bizItemPropMap = getBizItemProp(validateParamList);

        // 批量校验业务数据属性值
        Map<String, Object> validateResultMap = validateDataValue(validateParamList, bizItemPropMap);

        // 存储属性错误信息
        Map<String, Object> propErrorMap = new HashMap<>(16);
        // 存储错误信息
        Map<String, String> errorMsgMap = new HashMap<>(16);
        // 收集校验结果
        Map<String, String> errorCodeMap = fetchErrorCode(validateResultMap, propErrorMap, errorMsgMap);

        // 缓存任职经历薪资档案关系 <任职经历id,薪资档案>
        Map<Long, DynamicObject> collectFileMap = new HashMap(salaryFileParamList.size());
        // 缓存任职经历薪资档案匹配结果 <任职经历id,匹配结果>
        Map<Long, Map<String, Object>> depEmpMap = new HashMap<>(16);

        // Holds the replies of the undated second match, indexed by depemp. Only their
        // matchSalaryFileIds survive, in cacheDepempAndSalaryFileRelMap.
        Map<Long, Map<String, Object>> allDepEmpMap = new HashMap<>(16);

        // 缓存薪资档案id
        Set<Long> salaryFileIdSet = new HashSet<>(16);

        // 缓存薪资档案id和主任职组织对应关系 <薪资档案id, 主任职组织id>
        Map<Long, Long> cacheSalaryFileIdAndOrgId = new HashMap<>(16);

        // 缓存任职经历与薪资档案对应关系 <任职经历id,Set(薪资档案id)>
        Map<Long, Set<Long>> cacheDepempAndSalaryFileRelMap = new HashMap<>(16);

        // By this point validateDataValue has produced per-code results. fetchErrorCode has kept
        // the first failing code and message for each bizdatacode, and propErrorMap holds the
        // property-level details. From here the salary files are resolved, either by an id check
        // or by depemp matching.
        SalaryFileServiceHelper salaryFileHelper = new SalaryFileServiceHelper();

        // The incoming ids are reduced to the valid ones. For those files the organization is
        // loaded, so the usage check can later find which business items each organization may
        // use.
        if (bySalaryFile) {
            // 档案直接获取数据
            Set<Long> checkFileIdSet = addBizDataMapList.stream().map(map -> (Long) map.get("salaryfileid")).collect(Collectors.toSet());
            // 过滤出有效的薪资档案id
            salaryFileIdSet = salaryFileHelper.filterSalaryFileById(checkFileIdSet);
            if (salaryFileIdSet != null && salaryFileIdSet.size() > 0) {
                // 获取薪资档案的业务组织给业务项目使用
                cacheSalaryFileIdAndOrgId = salaryFileHelper.getSalaryFileIdAndOrgIdRelation(salaryFileIdSet);
            }
        } else {
            long startTime = System.currentTimeMillis();
            // 批量获取薪资档案
            List<Map<String, Object>> salaryFileRsMap = salaryFileHelper.matchSalaryFile(salaryFileParamList, collectFileMap);
            long endTime = System.currentTimeMillis();
            log.info("first query matchSalaryFile use time:{}", endTime - startTime);
            // Replies are indexed by depEmpId. When two replies share a depemp, the first is kept,
            // so every record of that depemp uses the first result. collectFileMap is passed to
            // matchSalaryFile and later read by checkMatchSalaryFile as the source of each matched
            // file's organization.
            depEmpMap = salaryFileRsMap.stream().collect(Collectors.toMap(map -> (Long) map.get("depEmpId"), map -> map, (k1, k2) -> k1));

            // The second, undated match runs only when at least one record qualified for it.
            if (allSalaryFileParamList != null && allSalaryFileParamList.size() > 0) {
                startTime = System.currentTimeMillis();
                // 获取所有档案
                List<Map<String, Object>> allSalaryFileRsMap = salaryFileHelper.matchSalaryFile(allSalaryFileParamList);
                endTime = System.currentTimeMillis();
                log.info("second query matchSalaryFile use time:{}", endTime - startTime);
                allDepEmpMap = allSalaryFileRsMap.stream().collect(Collectors.toMap(map -> (Long) map.get("depEmpId"), map -> map, (k1, k2) -> k1));

                // Each depemp with at least one matched file is stored as a set of file ids; a
                // reply listing [5, 8, 8] is stored as {5, 8}. Depemps with an empty reply or no
                // ids are left out, so getBizDataList treats them as having no other files.
                if (allDepEmpMap != null && allDepEmpMap.size() > 0) {
                    for (Map.Entry<Long, Map<String, Object>> entry : allDepEmpMap.entrySet()) {
                        Long depempId = entry.getKey();
                        Map<String, Object> salaryFileInfo = entry.getValue();
                        if (salaryFileInfo == null || salaryFileInfo.size() == 0) {
                            continue;
                        }
                        List<Long> matchSalaryFileIds = (List<Long>)salaryFileInfo.get("matchSalaryFileIds");
                        if (matchSalaryFileIds == null || matchSalaryFileIds.size() == 0) {
                            continue;
                        }
                        // 缓存任职经历与薪资档案对应关系 <任职经历id,Set(薪资档案id)>
                        cacheDepempAndSalaryFileRelMap.put(depempId, new HashSet<>(matchSalaryFileIds));

                    }
                }
            }
        }

        // 缓存业务项目
        Map<Long, DynamicObject> collectBizItemMap = new HashMap<>(bizItemSet.size());
        // 获取业务项目并缓存 true-周期性，false-非周期性
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet, collectBizItemMap);
        // The boolean is the item's cycle flag. collectBizItemMap keeps the item objects so
        // ctrlstrategy can be read during matching without another query.
        log.info("bizItemMap is :{}", JSON.toJSON(bizItemMap));
        // 缓存组织可用的业务项目 <组织id, 业务项目id集合>
        Map<Long, Set<Long>> salaryFileOrgAndBizItemIdMap = new HashMap<>(16);

        // 调用通过薪资档案校验的周期性成功业务数据List
        List<Map<String, Object>> recurSuccList = new ArrayList<>(10);

        // 调用通过薪资档案校验的非周期性成功业务数据List
        List<Map<String, Object>> nonRecurSuccList = new ArrayList<>(10);

        // The routing pass. Each record that passed the mandatory check either gets a failure
        // result here or lands in exactly one of recurSuccList and nonRecurSuccList.
        for (Map<String, Object> paramMap : mustInputCheckSuccList) {
            String bizDataCode = MapUtils.getString(paramMap, "bizdatacode");
            Map<String, Object> failMap = new HashMap<>(16);
            failMap.put("bizdatacode", bizDataCode);
            // 校验业务数据的属性返回的错误码
            String errorCode = errorCodeMap.get(bizDataCode);
            // A validation failure wins over matching: the record is rejected before any
            // salary-file lookup. The property error list is attached only when it has entries.
            if (!SWCStringUtils.isEmpty(errorCode)) {
                failMap.put("status", "0");
                failMap.put("errorcode", errorCode);
                failMap.put("errormsg", errorMsgMap.get(bizDataCode));
                failMap.put("calpayrollid", null);
                failMap.put("salaryfileid", null);
                List<Map<String, Object>> propErrorList = (List<Map<String, Object>>)propErrorMap.get(bizDataCode);
                if (propErrorList != null && propErrorList.size() > 0) {
                    failMap.put("properrorinfo", propErrorList);
                }
                resultList.add(failMap);
                errorIdentifyNums.add(bizDataCode);
                continue;
            } else {
                if (bySalaryFile) {
                    // 薪资档案id
                    Long salaryFileId = MapUtils.getLong(paramMap, "salaryfileid");
                    // In salary-file mode, the record's file must be among the valid ids;
                    // otherwise the record fails with 3010.
                    if (!salaryFileIdSet.contains(salaryFileId)) {
                        failMap.put("status", "0");
                        failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_3010.getCode());
                        failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_3010.getDesc());
                        failMap.put("calpayrollid", null);
                        failMap.put("salaryfileid", null);
                        resultList.add(failMap);
                        errorIdentifyNums.add(bizDataCode);
                        continue;
                    }
                    // 获取业务项目的业务数据范围
                    Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
                    DynamicObject bizItem = collectBizItemMap.get(bizItemId);

                    // The usage check runs when the file has a known organization and the item's
                    // ctrlstrategy is not "5". Allowed items are fetched per organization for the
                    // whole bizItemSet and cached in salaryFileOrgAndBizItemIdMap.
                    // checkMatchSalaryFile shares that cache, so later records of the same
                    // organization reuse the answer.
                    Long orgId = cacheSalaryFileIdAndOrgId.get(salaryFileId);
                    if (orgId != null && !SWCStringUtils.equals(bizItem.getString("ctrlstrategy"), "5")) {
                        Set<Long> queryBizItemIdSet = salaryFileOrgAndBizItemIdMap.get(orgId);
                        if (queryBizItemIdSet == null) {
                            long startTime = System.currentTimeMillis();
                            queryBizItemIdSet = SWCPermissionServiceHelper.queryBaseDataUseOrgSet("hsbs_bizitem",
                                orgId, bizItemSet);
                            long endTime = System.currentTimeMillis();
                            log.info("queryBaseDataUseOrgSet bizitem use time:{}", endTime - startTime);
                        }
                        salaryFileOrgAndBizItemIdMap.put(orgId, queryBizItemIdSet);
                        // An item outside the organization's usable set fails with 1034.
                        if (!queryBizItemIdSet.contains(bizItemId)) {
                            failMap.put("status", "0");
                            failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1034.getCode());
                            failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1034.getDesc());
                            failMap.put("calpayrollid", null);
                            failMap.put("salaryfileid", null);
                            resultList.add(failMap);
                            errorIdentifyNums.add(bizDataCode);
                            continue;
                        }
                    }
                } else {
                    // checkMatchSalaryFile writes its own failure into resultList. On success it
                    // stores the matched salaryfileid in the record map, where getBizDataList, the
                    // data-record step and the recurring grouping read it later.
                    long startTime = System.currentTimeMillis();
                    boolean matchSuccFlag = checkMatchSalaryFile(resultList, depEmpMap, paramMap, failMap,
                        collectFileMap, salaryFileOrgAndBizItemIdMap, collectBizItemMap, bizItemSet);
                    if (!matchSuccFlag) {
                        errorIdentifyNums.add(bizDataCode);
                        continue;
                    }
                    long endTime = System.currentTimeMillis();
                    log.info("checkMatchSalaryFile by depmentId use time:{}", endTime - startTime);
                }
            }
            // 通过薪资档案校验的数据
            setEarliestAndLastDate(earliestBsed, lastBsled, paramMap);
            // Recurring items reject operate "2" with 1005 and accept every other operate value.
            // Non-recurring records are accepted here whatever their operate.
            Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
            Boolean isRecur = bizItemMap.get(bizItemId);
            if (isRecur) {
                // 周期性业务数据
                if (SWCStringUtils.equals(operate, "2")) {
                    failMap.put("status", "0");
                    failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1005.getCode());
                    failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1005.getDesc());
                    failMap.put("calpayrollid", null);
                    failMap.put("salaryfileid", null);
                    resultList.add(failMap);
                    errorIdentifyNums.add(bizDataCode);
                    continue;
                } else {
                    recurSuccList.add(paramMap);
                }
            } else {
                nonRecurSuccList.add(paramMap);
            }
        }

        log.info("recurSuccList size  is :{}", recurSuccList.size());
        log.info("nonrecurSuccList size is :{}", nonRecurSuccList.size());

        Map<String, Object> resultMap = new HashMap(3);
        List<Map<String, Object>> dataRsList = new ArrayList(params.size());
        // Each getBizDataList call opens and closes its own requiresNew transaction. The catch
        // below therefore rolls nothing back itself; it only relabels the results collected so
        // far.
        try {
            // The helper starts on the recurring entity and is switched to the non-recurring one
            // only after all recurring rounds. The recurring calls must stay first.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
            if (recurSuccList.size() > 0) {
                // Recurring records are saved in rounds built by getRecurBizDataList, and each
                // round holds at most one record per salary file and item. getBizDataList reloads
                // existing recurring rows when it starts, so a later record of the same pair sees
                // the earlier one as existing data when end dates are checked and adjusted.
                List<List<Map<String, Object>>> bizDataList = this.getRecurBizDataList(recurSuccList);
                for (List<Map<String, Object>> recurParamList : bizDataList) {
                    this.getBizDataList(helper, recurParamList, dataRsList, operate, opSystem, Boolean.TRUE,
                        errorIdentifyNums, bizItemPropMap, cacheDepempAndSalaryFileRelMap);
                }
            }
            if (nonRecurSuccList.size() > 0) {
                helper.setEntityName("hsas_nonrecurbizdata");
                // Non-recurring records go in a single call and pass null for the depemp relation,
                // because end-date adjustment applies only to recurring data.
                this.getBizDataList(helper, nonRecurSuccList, dataRsList, operate, opSystem, Boolean.FALSE, errorIdentifyNums,
                    bizItemPropMap, null);
            }
            // 业务数据记录集合
            List<Map<String, Object>> bizDataRecordMapList = (List<Map<String, Object>>)params.get("data_record");
            // Data records are written only after both data calls. getBizDataList adds the codes
            // it rejected to errorIdentifyNums, and getBizDataRecordList skips those codes.
            if (bizDataRecordMapList != null && bizDataRecordMapList.size() > 0) {
                this.getBizDataRecordList(bizDataRecordMapList, nonRecurSuccList, errorIdentifyNums);
            }
            // success is TRUE whenever no exception escapes, even if every record failed. The
            // per-record outcome is the status in each result map.
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("message", "ok");

            // 拼接成功的业务数据返回结果
            resultList.addAll(dataRsList);
        } catch (Exception e) {
            // On an exception, the entries getBizDataList had already reported are rewritten to
            // 2020 and appended. Failures from the earlier stages are already in resultList and
            // keep their own codes.
            for (Map<String, Object> rsMap : dataRsList) {
                rsMap.put("status", "0");
                rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_2020.getCode());
                rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_2020.getDesc());
                resultList.add(rsMap);
            }
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.toString());
        } finally {
            // result is set in finally so that both the success path and the exception path return
            // the list.
            resultMap.put("result", resultList);
        }

        log.info("synBizData result is :{}", JSON.toJSON(resultMap));
        return resultMap;
    }

    // 生成业务数据记录
    private void getBizDataRecordList(List<Map<String, Object>> bizDataRecordMapList, List<Map<String, Object>> nonRecurSuccList, Set<String> errorIdentifyNums) {
        // Maps each bizdatarecord id of the non-recurring records to its salary file. A data
        // record is written only when its id is a key here, so records tied to recurring or
        // unmatched data are dropped. When two records share a bizdatarecord id, the later salary
        // file wins.
        Map<Long, Long> cacheSalaryFileRecordIdMap = new HashMap<>(nonRecurSuccList.size());
        for (Map<String, Object> nonRecurSuccMap : nonRecurSuccList) {
            Long recordId = MapUtils.getLong(nonRecurSuccMap, "bizdatarecord");
            Long salaryFileId = MapUtils.getLong(nonRecurSuccMap, "salaryfileid");
            cacheSalaryFileRecordIdMap.put(recordId, salaryFileId);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
        List<DynamicObject> saveArray = new ArrayList<>(bizDataRecordMapList.size());
        for (int i = 0; i < bizDataRecordMapList.size(); i++) {
            Map<String, Object> bizDataRecordMap = bizDataRecordMapList.get(i);
            // This set already holds the codes getBizDataList rejected, because the data calls run
            // first.
            if (errorIdentifyNums.contains(bizDataRecordMap.get("bizdatacode"))) {
                continue;
            }
            DynamicObject recordObj = helper.generateEmptyDynamicObject();
            // 按业务数据记录id获取匹配到的薪资档案，未匹配到的记录不生成
            Long bizDataRecord = (Long)bizDataRecordMap.get("bizdatarecord");
            Long salaryFileId = cacheSalaryFileRecordIdMap.get(bizDataRecord);
            if (salaryFileId == null) {
                continue;
            }
            // The id comes from the incoming bizdatarecord, so the record gets the same key that
            // the saved non-recurring rows store in their bizdatarecord field.
            recordObj.set("salaryfile", salaryFileId);
            if (bizDataRecord != null) {
                recordObj.set("id", bizDataRecord);
            }
            // 业务数据编码
            String bizDataCode = (String)bizDataRecordMap.get("bizdatacode");
            if (SWCStringUtils.isNotEmpty(bizDataCode)) {
                recordObj.set("identifynumber", bizDataCode);
            }
            // 批次编码
            String batchCode = (String)bizDataRecordMap.get("batchcode");
            if (SWCStringUtils.isNotEmpty(batchCode)) {
                recordObj.set("batchnumber", batchCode);
            }
            // 业务数据接入模板
            Long bizDataAccessTplId = (Long)bizDataRecordMap.get("bizdataaccesstplid");
            if (bizDataAccessTplId != null) {
                recordObj.set("bizdataaccesstpl", bizDataAccessTplId);
            }
            // 数据来源
            String dataSources = (String)bizDataRecordMap.get("datasources");
            if (SWCStringUtils.isNotEmpty(dataSources)) {
                recordObj.set("datasources", dataSources);
            }
            // 来源系统
            String srcSystem = (String)bizDataRecordMap.get("srcsystem");
            if (SWCStringUtils.isNotEmpty(srcSystem)) {
                recordObj.set("srcsystem", srcSystem);
            }
            Long calFrequencyId = (Long)bizDataRecordMap.get("calfrequencyid");
            if (calFrequencyId != null) {
                recordObj.set("frequency", calFrequencyId);
            }
            Long currencyId = (Long)bizDataRecordMap.get("currencyid");
            if (currencyId != null) {
                recordObj.set("currency", currencyId);
            }
            // bsed is truncated to a day by formatting with "yyyy-MM-dd", and the truncated value
            // is also written back into the input map. If parsing fails, the original value is
            // kept and the failure is only logged.
            Date bsed = (Date)bizDataRecordMap.get("bsed");
            if (bsed != null) {
                try {
                    bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
                    bizDataRecordMap.put("bsed", bsed);
                } catch (ParseException e) {
                    log.info("bizdatarecord bsed formate error!");
                }
                recordObj.set("bsed", bsed);
            }
            Date bsled = (Date)bizDataRecordMap.get("bsled");
            if (bsled != null) {
                try {
                    bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
                    bizDataRecordMap.put("bsled", bsled);
                } catch (ParseException e) {
                    log.info("bizdatarecord bsled formate error!");
                }
                recordObj.set("bsled", bsled);
            }
            // 单据状态（C已审核）
            recordObj.set("auditstatus", "C");
            // 单据创建人、修改人为当前用户
            long userId = RequestContext.get().getCurrUserId();
            // Records are created as audited ("C"), with the current user as creator and modifier.
            // commSetExtPropValue then fills any field still empty from the map.
            recordObj.set("creator", userId);
            recordObj.set("modifier", userId);

            // 通用设置扩展属性值
            this.commSetExtPropValue(recordObj, bizDataRecordMap);

            saveArray.add(recordObj);
        }
        // The extension point receives the record list and may replace it. The list read back from
        // the event is what gets saved; a null or empty list saves nothing.
        AfterBizDataListEvent afterBizDataListEvent = new AfterBizDataListEvent(null, saveArray);
        this.invokeAfterBizDataList(afterBizDataListEvent);
        saveArray = afterBizDataListEvent.getBizDataRecordList();
        if (saveArray != null && saveArray.size() > 0) {
            DynamicObject[] saveObjs = new DynamicObject[saveArray.size()];
            for (int i = 0; i < saveArray.size(); i++) {
                saveObjs[i] = saveArray.get(i);
            }
            helper.save(saveObjs);
        }
    }


    // ---- from BizDataServiceHelper.3 ----


	/**
	 * 将周期类型入库成功的记录按bsed排序后,根据薪资档案和业务项目进行分组,
	 * 再按组内序号重新组合: 结果的第i个列表包含每个分组中的第i条记录
	 */
	@NotNull
	private List<List<Map<String, Object>>> getRecurBizDataList(List<Map<String, Object>> recurSuccList) {
		// Sorts recurSuccList in place by ascending bsed, so the records inside each group below
		// stay in date order.
		recurSuccList.sort((o1, o2) -> {
			if(o1 == null || o2 == null || o1.get("bsed") == null || o2.get("bsed") == null){
				return 1;
			}
			return ((Date)o1.get("bsed")).compareTo((Date)o2.get("bsed"));
		});
		// Groups by the string key salaryfileid + "-" + bizitemid, for example "11-7" for file 11
		// and item 7. salaryfileid must therefore already be set on every record.
		Map<String, List<Map<String, Object>>> map =
				recurSuccList.stream().collect(Collectors.groupingBy(data -> data.get("salaryfileid") + "-" + data.get("bizitemid")));
		List<List<Map<String, Object>>> bizDataList = new ArrayList<>(10);
		// Deals the groups out by position. Groups [a1, a2, a3] and [b1] give rounds [a1, b1],
		// [a2] and [a3]. Within a round, the order of groups follows HashMap iteration.
		for (Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet()) {
			List<Map<String, Object>> dataList = entry.getValue();
			List<Map<String, Object>> subList;
			for (int i = 0; i < dataList.size(); i++) {
				if (bizDataList.size() <= i) {
					subList = new ArrayList<>();
					bizDataList.add(subList);
				} else {
					subList = bizDataList.get(i);
				}
				subList.add(dataList.get(i));
			}
		}
		return bizDataList;
	}

	/**
	 * 校验数据是否能匹配到唯一的薪资档案,以及业务项目是否可被薪资档案所属组织使用
	 */
	private boolean checkMatchSalaryFile(List<Map<String, Object>> resultList,
			Map<Long, Map<String, Object>> depEmpMap,
			Map<String, Object> paramMap,
			Map<String, Object> failMap,
			Map<Long, DynamicObject> collectFileMap,
			Map<Long, Set<Long>> salaryFileOrgAndBizItemIdMap,
			Map<Long, DynamicObject> collectBizItemMap,
			Set<Long> bizItemSet) {
		// The record's depempid is looked up among the replies indexed by depEmpId. A missing
		// reply, zero matches and more than one match are all failures. Only a depemp with exactly
		// one file valid on the business date passes.
		Long depEmpId = MapUtils.getLong(paramMap, "depempid");
		Map<String, Object> resultMap = depEmpMap.get(depEmpId);
		//匹配不到薪资档案
		if (SWCObjectUtils.isEmpty(resultMap)) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
			failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1032.getDesc());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile resultMap is empty!");
			return false;
		}
		Integer queryRowCount = (Integer) resultMap.get("queryRowCount");
		//匹配到薪资档案的数量为0
		if (0 == queryRowCount) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
			failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1032.getDesc());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile queryRowCount is 0!");
			return false;
		}
		//匹配到薪资档案的数量大于1
		if (queryRowCount > 1) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1033.getCode());
			failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1033.getDesc());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile queryRowCount > 1!");
			return false;
		}
		// The single matched file id. Its object in collectFileMap carries the organization used
		// for the usage check.
		Long salaryFileId = (Long) resultMap.get("matchSalaryFileId");
		Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
		DynamicObject salaryFile = collectFileMap.get(salaryFileId);
		DynamicObject bizItem = collectBizItemMap.get(bizItemId);
		// The usage check runs only when the file object is present in collectFileMap. Without it,
		// the record passes on the match alone.
		if (salaryFile != null) {
			//控制策略不为5时,校验业务项目是否可被薪资档案所属组织使用
			if (!SWCStringUtils.equals(bizItem.getString("ctrlstrategy"), "5")) {
				Long orgId = salaryFile.getLong("org.id");
				Set<Long> queryBizItemIdSet = salaryFileOrgAndBizItemIdMap.get(orgId);
				// Shares the per-organization cache with the salary-file branch of dealBizData.
				// The query covers the whole bizItemSet, so one lookup serves every item of that
				// organization.
				if (queryBizItemIdSet == null) {
					queryBizItemIdSet = SWCPermissionServiceHelper
							.queryBaseDataUseOrgSet("hsbs_bizitem", orgId, bizItemSet);
				}
				salaryFileOrgAndBizItemIdMap.put(orgId, queryBizItemIdSet);
				if (!queryBizItemIdSet.contains(bizItemId)) {
					failMap.put("status", "0");
					failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1034.getCode());
					failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1034.getDesc());
					failMap.put("calpayrollid", null);
					failMap.put("salaryfileid", null);
					resultList.add(failMap);
					return false;
				}
			}
		}
		// Writing salaryfileid into the caller's record map is how the match result reaches
		// getBizDataList, getRecurBizDataList and getBizDataRecordList.
		paramMap.put("salaryfileid", salaryFileId);
		return true;
	}

	/**
	 * 回调更新结束日期
	 */
	public Map<String, Object> updateBlsed(Map<String, Object> params) {
		// Changes bsled only for recurring data. Codes whose item is non-recurring or not found
		// get 1099 without any query. success is TRUE whenever the method returns.
		log.info("updateBlsed params is :{}",JSON.toJSON(params));
		List<Map<String, Object>> updateBlsedList = (List<Map<String, Object>>) params.get("data");
		String opsystem = MapUtils.getString(params, "opsystem");
		Set<Long> bizItemSet = new HashSet<>(16);
		for (Map<String, Object> bizdata : updateBlsedList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		//缓存本次更新业务项数据,
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		log.info("bizItem isrecur Map:{}", JSON.toJSON(bizItemMap));
		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		Map<String, Map<String,Object>> recurParamMap = new HashMap<>(16);
		// Records which items were submitted with each code, so a stored row is updated only when
		// both its code and its item were sent. A code sent twice, with items 7 and 9, maps to {7,
		// 9}.
		Map<String, Set<Long>> cacheBizDataCodeAndBizItem = new HashMap<>(updateBlsedList.size());
		for (Map<String, Object> dataMap : updateBlsedList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String bizDataCode = MapUtils.getString(dataMap, "bizdatacode");
			Set<Long> bizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
			if (bizItemIdSet == null) {
				bizItemIdSet = new HashSet<>(16);
			}
			bizItemIdSet.add(bizItem);
			cacheBizDataCodeAndBizItem.put(bizDataCode,bizItemIdSet);
			// A business item id missing from getBizItemMap is treated as non-recurring, so that
			// code is reported with 1099.
			if (Boolean.TRUE.equals(bizItemMap.get(bizItem))) {
				recurList.add(bizDataCode);
				// When a code appears twice among recurring entries, the later entry's parameters
				// are the ones used.
				recurParamMap.put(bizDataCode, dataMap);
			} else {
				nonRecurList.add(bizDataCode);
			}
		}
		log.info("recurList size  is :{}", recurList.size());
		log.info("nonRecurList size is :{}", nonRecurList.size());
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		// 周期型
		if (recurList.size() > 0) {
			updateBizDataBsled(helper, recurList, recurParamMap, resultList, opsystem,cacheBizDataCodeAndBizItem);
		}
		// 非周期型
		if (nonRecurList.size() > 0) {
			for (String bizDataCode : nonRecurList) {
				Map<String, Object> resltMap = new HashMap<>(3);
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1099.getCode());
				resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1099.getDesc());
				resltMap.put("bizdatacode", bizDataCode);
				resultList.add(resltMap);
			}
		}
		Map<String, Object> responseMap = new HashMap<>(3);
		responseMap.put("success", Boolean.TRUE);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("updateBlsed result is :{}",JSON.toJSON(responseMap));
		return responseMap;
	}

	/**
	 * 更新结束日期
	 */
	private void updateBizDataBsled(SWCDataServiceHelper helper, List<String> bizDataList,Map<String,Map<String,Object>> paramMap, List<Map<String, Object>> resultList,
			String opsystem, Map<String, Set<Long>> cacheBizDataCodeAndBizItem) {
		// Rows are found by identifynumber together with opsystem, so only data created by the
		// same calling system can have its bsled changed.
		DynamicObject[] bizDataColl =
				getBizDataColl(helper, bizDataList, opsystem, false);
		List<Long> bizDataIdList = new ArrayList<>(bizDataColl.length);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		Set<Long> salaryFileIdSet = new HashSet<>(16);
		Set<Long> bizItemIdSet = new HashSet<>(16);
		Map<String,Date> bizDataBsledDateMap = new HashMap<>(16);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			long bizItemId = bizData.getLong("bizitem.id");
			identifynumBizdataMap.put(identifynum, bizData);
			bizDataIdList.add(bizData.getLong("id"));

			Long salaryFileId = bizData.getLong("salaryfile.id");
			salaryFileIdSet.add(salaryFileId);
			bizItemIdSet.add(bizItemId);
			//缓存原结束日期
			Date oldBsled = bizData.getDate("bsled");
			if(oldBsled != null){
				// The old bsled is cached under code + '#' + item id, such as "ABC#7".
				// buildUpdateBsledDatas uses the same key to find the before value for the change
				// record.
				bizDataBsledDateMap.put(identifynum + '#' + bizItemId,oldBsled);
			}
		}

		log.info("bizDataIdList  is :{}", JSON.toJSONString(bizDataIdList));
		log.info("identifynumBizdataMap keyset is :{}",JSON.toJSONString(identifynumBizdataMap.keySet()));

		//查询用于校验日期重叠的数据,并缓存审核状态
		BizDataHelper bizDataHelper = new BizDataHelper();
		// checkBizDateUpdateBsledFailTable fills cacheAuditStatusMap and returns the existing rows
		// per salary file and item. getOverlapIdentifyNumbers checks the new dates against those
		// rows.
		Map<String, String> cacheAuditStatusMap = new HashMap<>(16);
		Table<Long, Long, Set<DynamicObject>> failMap = bizDataHelper.checkBizDateUpdateBsledFailTable(helper, salaryFileIdSet, bizItemIdSet, cacheAuditStatusMap);
		// 记录待更新的项
		List<DynamicObject> updateDysList = new ArrayList<>(10);
		//记录operate为1的业务数据编码,用于获取最近一次操作记录
		Set<String> waitRollBackCodes = new HashSet<>(16);
		// Each requested code is checked in order: found, audited "C", item matches, new bsled not
		// before bsed, no overlap. The first failing check decides the code reported: 1020, 1041,
		// 1022, 1060 or 1075.
		for (String bizDataCode : bizDataList) {
			Map<String, Object> resltMap = new HashMap<>(3);
			log.info("bizDataCode is :{}", bizDataCode);
			resltMap.put("bizdatacode", bizDataCode);
			// 存在该业务数据编码
			if (identifynumBizdataMap.containsKey(bizDataCode)) {
				//业务数据的提交审核状态不等于已审核
				String auditStatus = cacheAuditStatusMap.get(bizDataCode);
				if (!SWCStringUtils.equals(auditStatus,"C")) {
					resltMap.put("status", "0");
					resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
					resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
					resultList.add(resltMap);
					continue;
				}
				DynamicObject bizDataObj = identifynumBizdataMap.get(bizDataCode);
				Long bizItemId = bizDataObj.getLong("bizitem.id");
				Set<Long> cacheBizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
				if(cacheBizItemIdSet != null && cacheBizItemIdSet.contains(bizItemId)){
					Date bsed = bizDataObj.getDate("bsed");
					if(bsed != null){
						try {
							// Both dates are truncated to a day before comparing, so a bsled on
							// the same day as bsed never counts as earlier.
							bsed = SWCDateTimeUtils.formatDateToDate(bsed,"yyyy-MM-dd");
						} catch (ParseException e) {
							log.info("updateBizDataBsled bsed formatDateToDate error!");
						}
					}
					Map<String, Object> param = paramMap.get(bizDataCode);
					Date bsled = (Date)param.get("bsled");
					if(bsled != null){
						try {
							bsled = SWCDateTimeUtils.formatDateToDate(bsled,"yyyy-MM-dd");
						} catch (ParseException e) {
							log.info("updateBizDataBsled bsled formatDateToDate error!");
						}
					}
					// An end before the start fails. bsed on day 10 with a new bsled on day 9
					// gives 1060; day 10 for both passes.
					if(bsled != null && bsed != null && bsed.compareTo(bsled) > 0){
						resltMap.put("status", "0");
						resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1060.getCode());
						resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1060.getDesc());
						resultList.add(resltMap);
						continue;
					}else{
						//判断起始日期和结束日期是否重叠
						Long salaryFileId = bizDataObj.getLong("salaryfile.id");
						// The row's own id and both dates are passed with the existing rows of the
						// same file and item. Any identify number returned means 1075.
						long updateId = bizDataObj.getLong("id");
						Set<DynamicObject> bizDataIdSet = failMap.get(salaryFileId, bizItemId);
						Set<String> overlapBizDatas = bizDataHelper.getOverlapIdentifyNumbers(updateId,bsled, bsed,bizDataIdSet);
						if(CollectionUtils.isNotEmpty(overlapBizDatas)){
							resltMap.put("status", "0");
							resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1075.getCode());
							resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1075.getDesc());
							resultList.add(resltMap);
							continue;
						}
					}
					// The change is made on the loaded row and only collected here. Nothing is
					// written until the transaction below.
					bizDataObj.set("bsled", bsled);
					bizDataObj.set("opsystem", opsystem);
					updateDysList.add(bizDataObj);
					// Codes sent with operate "1" are collected so that their latest earlier
					// update record can be marked abandoned.
					if ("1".equals(MapUtils.getString(param, "operate"))) {
						waitRollBackCodes.add(MapUtils.getString(param, "bizdatacode"));
					}
					continue;
				}
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
				resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
				resltMap.put("bizdatacode", bizDataCode);
				resultList.add(resltMap);
				continue;
			}
			resltMap.put("status", "0");
			resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
			resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
			resultList.add(resltMap);
		}
		//获取waitRollBackCodes最近的一条操作记录
		Map<String, DynamicObject> latestRelatedDataMap = new HashMap<>();
		// Loads, for each collected code, the newest change record of the update type that is not
		// abandoned.
		if(CollectionUtils.isNotEmpty(waitRollBackCodes)){
			latestRelatedDataMap = getLatestBsledRecord(waitRollBackCodes, BizDataOperateEnum.OPERATE_UPDATE.getCode());
		}
		if (updateDysList.size() > 0) {
			List<Map<String, Object>> updateBizDataList = new ArrayList<>(updateDysList.size());
			SWCDataServiceHelper bsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
			List<DynamicObject> bsledDataList = new ArrayList<>(updateDysList.size());
			List<BizDataModifyRecEntity> needSaveLogDataList = new ArrayList<>(updateDysList.size());
			long userId = RequestContext.get().getCurrUserId();
			List<DynamicObject> needUpdateBsledStatusList = new ArrayList<>(updateDysList.size());
			// Builds one change record and one log entry per updated row. For callers other than
			// hpdi, it also builds the maps pushed to the hpdi service.
			buildUpdateBsledDatas(updateDysList, bsledRecordHelper, opsystem, bizDataBsledDateMap, paramMap, latestRelatedDataMap,
					needUpdateBsledStatusList, userId, bsledDataList, needSaveLogDataList, updateBizDataList);
			String statusFlag = "", code = null, errorMsg = null;
			// All writes share one requiresNew transaction: row updates, change records, the hpdi
			// push, the logs and the abandon flags. Any exception marks it for rollback and
			// reports every updated row with 2020.
			TXHandle txHandle = TX.requiresNew();
			try {
				helper.update(updateDysList.toArray(new DynamicObject[updateDysList.size()]));
				bsledRecordHelper.save(bsledDataList.toArray(new DynamicObject[bsledDataList.size()]));
				statusFlag = "1";
				//更新业务数据
				if(updateBizDataList.size() >0) {
					Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService(
							"hpdi", "IHPDIBizDataService", "updateBizData",
							new Object[]{updateBizDataList});
					log.info("BizDataServiceHelper IHPDIBizDataService result is:{}", result);
				}
				//保存变更日志
				if(needSaveLogDataList.size() > 0){
					log.info("BizDataServiceHelper update bsled log");
					BizDataModifyRecHelper.saveBizDataModifyRec(needSaveLogDataList);
				}
				if(needUpdateBsledStatusList.size() > 0){
					//更新上一次更新记录状态为不是最近一次
					bsledRecordHelper.update(needUpdateBsledStatusList.toArray(new DynamicObject[0]));
				}
			} catch (Exception e) {
				statusFlag = "0";
				code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
				errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
				txHandle.markRollback();
			} finally {
				// Every updated row is reported here with the shared outcome: "1" with no code on
				// success. Rows rejected earlier were already reported inside the loop.
				for(DynamicObject updateBizData : updateDysList) {
					Map<String, Object> resltMap = new HashMap<>(3);
					resltMap.put("bizdatacode", updateBizData.getString("identifynumber"));
					resltMap.put("status", statusFlag);
					resltMap.put("errorcode", code);
					resltMap.put("errormsg", errorMsg);
					resultList.add(resltMap);
				}
				txHandle.close();
			}
		}
	}

    // ---- from BizDataServiceHelper.4 ----


    /**
     * 构造修改bsled 的数据
     */
    private void buildUpdateBsledDatas(List<DynamicObject> updateDysList,SWCDataServiceHelper bsledRecordHelper,String opsystem,
    		Map<String, Date> bizDataBsledDateMap,Map<String, Map<String, Object>> paramMap,Map<String, DynamicObject> latestRelatedDataMap,
    		List<DynamicObject> needUpdateBsledStatusList,long userId,List<DynamicObject> bsledDataList,List<BizDataModifyRecEntity> needSaveLogDataList,
    		List<Map<String, Object>> updateBizDataList) {
    	// For each updated row, the change record stores the code, item, salary file, and the
    	// before and after bsled. Its optype is update for hpdi, rollback update for hpdi calls
    	// with operate "1", and interface update for any other caller.
    	for (DynamicObject updateObj : updateDysList) {
            DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
            Long updateSalaryFileId = updateObj.getLong("salaryfile.id");
            bsledRecordObj.set("salaryfile",updateSalaryFileId);
            Long oldBizItemId = updateObj.getLong("bizitem.id");
            bsledRecordObj.set("bizitem",oldBizItemId);
            String bizDataCode = updateObj.getString("identifynumber");
            bsledRecordObj.set("bizdatacode",bizDataCode);
            bsledRecordObj.set("opbizdatacode",bizDataCode);
            Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' +oldBizItemId);
            if(beforeBsled != null) {
            	bsledRecordObj.set("beforebsled",beforeBsled);
            }
            bsledRecordObj.set("afterbsled",updateObj.getDate("bsled"));
            if(SWCStringUtils.equals(opsystem, "hpdi")) {
            	bsledRecordObj.set("optype",BizDataOperateEnum.OPERATE_UPDATE.getCode());
            	Map<String, Object> param = paramMap.get(bizDataCode);
            	if(param != null && param.size() > 0) {
            		String operate = MapUtils.getString(param, "operate");
                	// A rollback marks the new change record abandoned. It also marks the latest
                	// earlier update record of that code, which is queued for the status update in
                	// the same transaction.
                	if(SWCStringUtils.equals(operate, "1")) {//主数据撤销
                		bsledRecordObj.set("optype",BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());
                		bsledRecordObj.set("isabandon", "1");
                		DynamicObject bsledRecord = latestRelatedDataMap.get(bizDataCode);
                		if(!SWCObjectUtils.isEmpty(bsledRecord)) {
                			bsledRecord.set("isabandon", "1");
                			needUpdateBsledStatusList.add(bsledRecord);
                		}
                	}
            	}
            }else {
            	//来自接口 更新
            	bsledRecordObj.set("optype",BizDataOperateEnum.OPERATE_ITF_UPDATE.getCode());
            }
            bsledRecordObj.set("modifier",userId);
            bsledRecordObj.set("modifytime",new Date());
            bsledDataList.add(bsledRecordObj);
            //保存日志
            BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
            // The log entry mirrors the change record, with dates formatted as "yyyy-MM-dd"; a
            // null before or after date is left unset.
            dataModifyRec.setSalaryFileId(updateSalaryFileId);
            dataModifyRec.setBizDataNum(bizDataCode);
            dataModifyRec.setBizItemId(oldBizItemId);
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
            if(beforeBsled != null) {
            	String beforeUpdateBsed = SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd");
            	dataModifyRec.setBeforeUpdate(beforeUpdateBsed);
            }
            if(updateObj.getDate("bsled") != null) {
            	String afterUpdateBsed = SWCDateTimeUtils.format(updateObj.getDate("bsled"), "yyyy-MM-dd");
            	dataModifyRec.setAfterUpdate(afterUpdateBsed);
            }
            dataModifyRec.setDataSources(updateObj.getString("datasources"));
            if(SWCStringUtils.equals(opsystem, "hpdi")) {
            	dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_UPDATE.getCode());
            	Map<String, Object> param = paramMap.get(bizDataCode);
            	if(param != null && param.size() > 0) {
            		String operate = MapUtils.getString(param, "operate");
                	if(SWCStringUtils.equals(operate, "1")) {//主数据撤销
                		dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());
                	}
            	}
            }else {
            	//来自接口 更新
            	dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ITF_UPDATE.getCode());
            }
            dataModifyRec.setDataId(updateObj.getLong("id"));
            dataModifyRec.setModelType("1");
            needSaveLogDataList.add(dataModifyRec);
            // Calls from hpdi are not pushed back to hpdi. Only other callers produce an
            // updateBizData entry.
            if(SWCStringUtils.equals(opsystem, "hpdi")) {
            	continue;
            }
            //来自接口   型权时点数据也要更新
            Map<String, Object> updateBizDataMap = new HashMap<>(16);
            updateBizDataMap.put("bizdatacode", bizDataCode);
            updateBizDataMap.put("bizitem", oldBizItemId);
            updateBizDataMap.put("salaryfile", updateSalaryFileId);
            updateBizDataMap.put("modeltype", "1");
            updateBizDataMap.put("operate", BizDataOperateEnum.OPERATE_UPDATE.getCode());
            updateBizDataMap.put("bsled",updateObj.getDate("bsled"));
            updateBizDataMap.put("modifier", userId);
            updateBizDataList.add(updateBizDataMap);
        }
    }

    /**
     * Deletes or abandons the listed codes according to operate: "E" abandons, "LD" deletes, and
     * "LDE" abandons used data and deletes unused data.
     */
    public Map<String, Object> delBizData(Map<String, Object> param) {
        log.info("delBizData params is :{}", JSON.toJSON(param));
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) param.get("data");
        Set<Long> bizItemSet = new HashSet<>(16);
        //返回参数
        Map<String, Object> responseMap = new HashMap<>(3);
        // An empty or missing data list is the only case answered with success FALSE.
        if (CollectionUtils.isEmpty(dataMapList)) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", "data is empty");
            responseMap.put("result", null);
            return responseMap;
        }
        // Reasons are keyed by code and applied to abandoned rows and data records. Entries
        // without a reason or without a code are not cached.
        Map<String, String> cacheOpReasonMap = new HashMap<>(dataMapList.size());
        for (Map<String, Object> bizdata : dataMapList) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);
            String opReason = MapUtils.getString(bizdata, "opreason");
            if (SWCStringUtils.isNotEmpty(opReason)){
                String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
                if (SWCStringUtils.isNotEmpty(bizDataCode)) {
                    cacheOpReasonMap.put(bizDataCode, opReason);
                }
            }
        }
        // When none of the items is found, a single 1022 entry without any bizdatacode is
        // returned. isEmpty and size()==0 test the same condition.
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
        if(bizItemMap.isEmpty() || bizItemMap.size()==0) {
        	responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            Map<String, Object> resltMap = new HashMap<>(2);
            resltMap.put("status", "0");
            resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
            resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
            responseMap.put("result", Arrays.asList(resltMap));
            return responseMap;
        }
        List<String> recurList = new ArrayList<>(10);
        List<String> nonRecurList = new ArrayList<>(10);
        for (Map<String, Object> dataMap : dataMapList) {
            Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
            String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
            // When at least one other item was found, codes whose item was not found are left out
            // of both lists and get no result entry.
            if (bizItemMap.get(bizItem) == null){
                continue;
            }
            if (bizItemMap.get(bizItem)) {
                recurList.add(identifynumber);
            } else {
                nonRecurList.add(identifynumber);
            }
        }
        //缓存业务主数据编码，有可能会重复
        Map<String, Set<Long>> cacheBizDataCodeAndBizItem = new HashMap<>(dataMapList.size());
        // Same code-to-items cache as in updateBlsed, built from every entry, including the ones
        // skipped above.
        for (Map<String, Object> dataMap : dataMapList){
            String bizDataCode = (String)dataMap.get("bizdatacode");
            Long bizItemId = (Long)dataMap.get("bizitemid");
            Set<Long> bizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
            if (bizItemIdSet == null){
                bizItemIdSet = new HashSet<>(16);
            }
            bizItemIdSet.add(bizItemId);
            cacheBizDataCodeAndBizItem.put(bizDataCode, bizItemIdSet);
        }
        List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
        String operate = MapUtils.getString(param, "operate");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        String opsystem = MapUtils.getString(param, "opsystem");
        // Recurring codes run first, on the recurring entity. The helper is then switched, so the
        // two calls must stay in this order.
        if (recurList.size() > 0) {
        	boolean isRecur = true;
            abandonOrDelBizData(helper,operate,recurList,resultList,opsystem,isRecur,cacheBizDataCodeAndBizItem,cacheOpReasonMap);
        }
        if (nonRecurList.size() > 0) {
            helper.setEntityName("hsas_nonrecurbizdata");
            boolean isRecur = false;
            abandonOrDelBizData(helper,operate,nonRecurList,resultList,opsystem,isRecur,cacheBizDataCodeAndBizItem,cacheOpReasonMap);
        }
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        log.info("delBizData result is :{}", JSON.toJSON(responseMap));
        return responseMap;
    }
    
    /**
     * Codes whose item is recurring are counted in the recurring entity; all others, including
     * codes with unknown items, are counted in the non-recurring one.
     */
    public Map<String, Object> queryUsageCount(Map<String, Object> params) {
        log.info("queryUsageCount params is :{}", JSON.toJSON(params));
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
        Set<Long> bizItemSet = new HashSet<>(16);
        for (Map<String, Object> bizdata : dataMapList) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);
        }
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
        List<String> recurList = new ArrayList<>(10);
        List<String> nonRecurList = new ArrayList<>(10);
        for (Map<String, Object> dataMap : dataMapList) {
            Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
            String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
            if (Boolean.TRUE.equals(bizItemMap.get(bizItem))) {
                recurList.add(identifynumber);
            } else {
                nonRecurList.add(identifynumber);
            }
        }
        String opsystem = MapUtils.getString(params, "opsystem");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
        if (recurList.size() > 0) {
            queryBizDataUsageCountAll(helper, recurList, resultList, opsystem);
        }
        if (nonRecurList.size() > 0) {
            helper.setEntityName("hsas_nonrecurbizdata");
            queryBizDataUsageCountAll(helper, nonRecurList, resultList, opsystem);
        }
        //返回参数
        Map<String, Object> responseMap = new HashMap<>(3);
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        log.info("queryUsageCount result is :{}", JSON.toJSON(responseMap));
        return responseMap;
    }

    /**
     * Same split as queryUsageCount, but the recurring flag is passed on so the period lookup
     * reads the matching relation.
     */
    public Map<String, Object> queryUsagePeriod(Map<String, Object> params) {
        log.info("queryUsagePeriod params is :{}", JSON.toJSON(params));
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
        Set<Long> bizItemSet = new HashSet<>(16);
        for (Map<String, Object> bizdata : dataMapList) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);
        }
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
        List<String> recurList = new ArrayList<>(10);
        List<String> nonRecurList = new ArrayList<>(10);
        for (Map<String, Object> dataMap : dataMapList) {
            Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
            String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
            if (Boolean.TRUE.equals(bizItemMap.get(bizItem))) {
                recurList.add(identifynumber);
            } else {
                nonRecurList.add(identifynumber);
            }
        }
        String opsystem = MapUtils.getString(params, "opsystem");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
        if (recurList.size() > 0) {
            queryBizDataUsagePeriod(helper, recurList, resultList, opsystem, true);
        }
        if (nonRecurList.size() > 0) {
            helper.setEntityName("hsas_nonrecurbizdata");
            queryBizDataUsagePeriod(helper, nonRecurList, resultList, opsystem, false);
        }
        //返回参数
        Map<String, Object> responseMap = new HashMap<>(3);
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        log.info("queryUsagePeriod result is :{}", JSON.toJSON(responseMap));
        return responseMap;
    }

    /**
     * Each code gets one of three outcomes. Not found gives usageperiod -1. Found and linked to a
     * period gives that period's id, name and end date. Found but unlinked gives only bizdatacode.
     * When no found row is linked at all, every code, found or not, gets null fields instead of
     * -1.
     */
    private void queryBizDataUsagePeriod(SWCDataServiceHelper helper, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem, boolean isRecur) {
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur);
        Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
        List<Long> bizDataIdList = new ArrayList<>(bizDataColl.length);
        for(DynamicObject bizData : bizDataColl) {
            String identifyNum = bizData.getString("identifynumber");
            identifynumBizdataMap.put(identifyNum, bizData);
            bizDataIdList.add(bizData.getLong("id"));
        }
        if (identifynumBizdataMap != null && identifynumBizdataMap.size() > 0 ) {
            BizDataHelper bizDataHelper = new BizDataHelper();
            Map<Long, DynamicObject> calTaskBizDataRelMap = bizDataHelper.getCalPeriodAndBizDataRel(bizDataIdList, isRecur);
            if(calTaskBizDataRelMap!=null && calTaskBizDataRelMap.size()>0) {
                for (String bizDataCode : bizDataList) {
                    Map<String, Object> resltMap = new HashMap<>(4);
                    resltMap.put("bizdatacode", bizDataCode);
                    if (!identifynumBizdataMap.containsKey(bizDataCode)) {
                        resltMap.put("usageperiod", -1);
                        resltMap.put("periodname", null);
                        resltMap.put("enddate", null);
                        resultList.add(resltMap);
                        continue;
                    }
                    DynamicObject bizDataObj = identifynumBizdataMap.get(bizDataCode);
                    Long bizDataId = bizDataObj.getLong("id");
                    DynamicObject calPeriod = calTaskBizDataRelMap.get(bizDataId);
                    if (!SWCObjectUtils.isEmpty(calPeriod)) {
                        resltMap.put("usageperiod", calPeriod.getLong("calperiod.id"));
                        resltMap.put("periodname", calPeriod.getString("calperiod.name"));
                        resltMap.put("enddate", calPeriod.getDate("calperiod.enddate"));
                    }
                    resultList.add(resltMap);
                }
            }else {
            	for (String bizDataCode : bizDataList) {
            		Map<String, Object> resltMap = new HashMap<>(4);
            		resltMap.put("bizdatacode", bizDataCode);
            		resltMap.put("usageperiod", null);
            		resltMap.put("periodname", null);
            		resltMap.put("enddate", null);
            		resultList.add(resltMap);
            	}
            }
        } else {
            for (String bizDataCode : bizDataList) {
                Map<String, Object> resltMap = new HashMap<>(4);
                resltMap.put("bizdatacode", bizDataCode);
                resltMap.put("usageperiod", -1);
                resltMap.put("periodname", null);
                resltMap.put("enddate", null);
                resultList.add(resltMap);
            }
        }
    }
    
    private void queryBizDataUsageCountAll(SWCDataServiceHelper helper, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem) {
        // Large code lists are split so that each "in" filter stays below the threshold from the
        // system property orm.opt.in.threshold, which is 2000 when unset. 4500 codes give chunks
        // of 1999, 1999 and 502; a list of exactly 2000 is split into 1999 and 1.
        Integer threshold = Integer.parseInt(System.getProperty("orm.opt.in.threshold", "2000"));
        if(bizDataList.size() >= threshold) {
            List<List<String>> partitionList = Lists.partition(bizDataList, threshold - 1);
            for(List<String> subList : partitionList) {
                queryBizDataUsageCount(helper, subList, resultList, opsystem);
            }
        } else {
            queryBizDataUsageCount(helper, bizDataList, resultList, opsystem);
        }
    }
    
    /**
     * Usage counts are summed over every row with the same code, so a code stored under two items
     * reports the total. A code listed twice in the chunk is answered once, and a code with no row
     * gets -1.
     */
    private void queryBizDataUsageCount(SWCDataServiceHelper helper, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem){
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, false);
        Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
        for(DynamicObject bizData : bizDataColl) {
            String identifynum = bizData.getString("identifynumber");
            List<DynamicObject> subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
            subList.add(bizData);
            identifynumBizdataMap.put(identifynum,subList);
        }
        if (identifynumBizdataMap != null && identifynumBizdataMap.size() > 0) {
            Set<String> processedBizData = new HashSet<>(bizDataList.size());
            for (String bizDataCode : bizDataList) {
                if (processedBizData.contains(bizDataCode)) {
                    continue;
                }
                processedBizData.add(bizDataCode);
                Map<String, Object> resltMap = new HashMap<>(3);
                resltMap.put("bizdatacode", bizDataCode);
                if (!identifynumBizdataMap.containsKey(bizDataCode)) {
                    resltMap.put("usagecount", -1);
                    resultList.add(resltMap);
                    continue;
                }
                List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
                int usageCount = bizDataObjs.stream()
                        .mapToInt(bizData -> bizData.getInt("usagecount"))
                        .sum();
                resltMap.put("usagecount", usageCount);
                resultList.add(resltMap);
            }
        } else {
            for (String bizDataCode : bizDataList) {
                Map<String, Object> resltMap = new HashMap<>(2);
                resltMap.put("bizdatacode", bizDataCode);
                resltMap.put("usagecount", -1);
                resultList.add(resltMap);
            }
        }
    }

    // ---- from BizDataServiceHelper.5 ----

    // 非循环业务数据已有更新次数时返回true
    private boolean checkBsedUpdateTimes(boolean isRecur, List<DynamicObject> bizDataObjs, DynamicObject bizDataRecord) {
        // Only non-recurring data is checked. The data record's updatetimes is used when a record
        // exists, otherwise the first data row's, and any positive value blocks deletion.
        // Recurring data returns false.
        if (!isRecur) {
            int updateTimes = 0;
            if (Objects.nonNull(bizDataRecord)) {
                updateTimes = bizDataRecord.getInt("updatetimes");
            } else {
                updateTimes = bizDataObjs.get(0).getInt("updatetimes");
            }
            if (updateTimes > 0) {
                return true;
            }
        }
        return false;
    }

    private void abandonOrDelBizData(SWCDataServiceHelper helper, String operate, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem, boolean isRecur, Map<String, Set<Long>> cacheBizDataCodeAndBizItem, Map<String, String> cacheOpReasonMap) {
        // Rows whose item was not submitted with their code are dropped, each with a 1022 entry
        // that carries no bizdatacode. If every row of a code is dropped, the code later gets 1020
        // as not found.
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur);
        List<DynamicObject> filterBizDataList = new ArrayList<>(bizDataColl.length);
        for (DynamicObject bizDataObj : bizDataColl) {
            String identifyNumber = bizDataObj.getString("identifynumber");
            long bizItemId = bizDataObj.getLong("bizitem.id");
            Set<Long> cacheBizItemIdSet = cacheBizDataCodeAndBizItem.get(identifyNumber);
            if (cacheBizItemIdSet != null && cacheBizItemIdSet.contains(bizItemId)) {
                filterBizDataList.add(bizDataObj);
            } else {
                Map<String, Object> resltMap = new HashMap<>(2);
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
                resultList.add(resltMap);
            }
        }
        // Data records are looked up for both recurring and non-recurring codes. When two records
        // share a code, the first one returned is kept.
        DynamicObject[] bizDataRecordColl = getBizDataRecordColl(bizDataList, opsystem);
        Map<String, DynamicObject> identifynumBizDataRecordMap = new HashMap<>(16);
        if (null != bizDataRecordColl && bizDataRecordColl.length > 0) {
            identifynumBizDataRecordMap = Arrays.stream(bizDataRecordColl).collect(Collectors.toMap(dy -> dy.getString("identifynumber"), dy -> dy, (k1, k2) -> k1));
        }
        Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(filterBizDataList.size());
        List<DynamicObject> subList = null;
        for (DynamicObject bizData : filterBizDataList) {
            String identifynum = bizData.getString("identifynumber");
            subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
            subList.add(bizData);
            identifynumBizdataMap.put(identifynum, subList);
        }
        Set<String> processedBizData = new HashSet<>(bizDataList.size());
        List<DynamicObject> opBizDataRecordList = new ArrayList<>(identifynumBizDataRecordMap.size());
        List<DynamicObject> opBizDataList = new ArrayList<>(bizDataList.size());
        List<DynamicObject> delBizDataList = new ArrayList<>(bizDataList.size());
        List<DynamicObject> delBizDataRecordList = new ArrayList<>(bizDataList.size());
        List<DynamicObject> abandonBizDataList = new ArrayList<>(bizDataList.size());
        List<DynamicObject> abandonBizDataRecordList = new ArrayList<>(bizDataList.size());

        // Each code is handled once. A code that passes the checks for its operate is added, with
        // all its rows, to opBizDataList, and for "LDE" also to the delete or abandon lists. The
        // flag changes made here stay in memory until the entity method writes them.
        for (String bizDataCode : bizDataList) {
            if (processedBizData.contains(bizDataCode)) {
                continue;
            }
            processedBizData.add(bizDataCode);
            Map<String, Object> resltMap = new HashMap<>(3);
            resltMap.put("bizdatacode", bizDataCode);
            if (!identifynumBizdataMap.containsKey(bizDataCode)) {
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
                resultList.add(resltMap);
                continue;
            }
            List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
            // Usage includes nocounttimes. Rows with usagecount 2 and 0 and nocounttimes 1 and 0
            // give 3, which blocks deletion.
            int usageCount = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("usagecount")).sum();
            int noCountTimes = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("nocounttimes")).sum();
            usageCount += noCountTimes;
            DynamicObject bizDataRecord = identifynumBizDataRecordMap.get(bizDataCode);

            //作废
            if (SWCStringUtils.equals(operate, "E")) {
                // Abandoning requires every row of the code to be audited "C". Each row and its
                // data record are then set to "F", stamped with the caller's opsystem and given
                // the cached reason, if there is one.
                if (!isAllAuditPassStatus(bizDataObjs)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                for (DynamicObject bizDataObj : bizDataObjs) {
                    bizDataObj.set("auditstatus", "F");
                    bizDataObj.set("opsystem", opsystem);
                    String identifynumber = bizDataObj.getString("identifynumber");
                    String opReason = cacheOpReasonMap.get(identifynumber);
                    if (SWCStringUtils.isNotEmpty(opReason)) {
                        bizDataObj.set("opreason", opReason);
                    }
                }
                if (Objects.nonNull(bizDataRecord)) {
                    bizDataRecord.set("auditstatus", "F");
                    bizDataRecord.set("opsystem", opsystem);
                    String identifynumber = bizDataRecord.getString("identifynumber");
                    String opReason = cacheOpReasonMap.get(identifynumber);
                    if (SWCStringUtils.isNotEmpty(opReason)) {
                        bizDataRecord.set("opreason", opReason);
                    }

                }
            }
            //删除
            else if (SWCStringUtils.equals(operate, "LD")) {
                // Deletion is refused, in this order: for non-recurring data already updated
                // (1110, reported without an errormsg), for used data (1050), and for data not
                // fully audited (1041).
                if (checkBsedUpdateTimes(isRecur, bizDataObjs, bizDataRecord)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1110.getCode());
                    resultList.add(resltMap);
                    continue;
                }
                if (usageCount > 0) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                if (!isAllAuditPassStatus(bizDataObjs)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
            }
            //删除/作废
            else if (SWCStringUtils.equals(operate, "LDE")) {
                // 使用次数大于0进行作废分支
                if (usageCount > 0) {
                    // With "LDE", used data takes the abandon path, and its results are tagged
                    // operate "E". Unused data takes the delete path, tagged "LD", where an
                    // already updated non-recurring row is reported with 1041.
                    if (!isAllAuditPassStatus(bizDataObjs)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                        continue;
                    }
                    for (DynamicObject bizDataObj : bizDataObjs) {
                        bizDataObj.set("auditstatus", "F");
                        bizDataObj.set("opsystem", opsystem);
                        String identifynumber = bizDataObj.getString("identifynumber");

                        String opReason = cacheOpReasonMap.get(identifynumber);
                        if (SWCStringUtils.isNotEmpty(opReason)) {
                            bizDataObj.set("opreason", opReason);
                        }
                    }
                    if (Objects.nonNull(bizDataRecord)) {
                        bizDataRecord.set("auditstatus", "F");
                        bizDataRecord.set("opsystem", opsystem);
                        String identifynumber = bizDataRecord.getString("identifynumber");

                        String opReason = cacheOpReasonMap.get(identifynumber);
                        if (SWCStringUtils.isNotEmpty(opReason)) {
                            bizDataRecord.set("opreason", opReason);
                        }
                    }
                    abandonBizDataList.addAll(bizDataObjs);
                    if (Objects.nonNull(bizDataRecord)) {
                        abandonBizDataRecordList.add(bizDataRecord);
                    }
                } else {
                    // 删除分支
                    if (checkBsedUpdateTimes(isRecur, bizDataObjs, bizDataRecord)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                        resultList.add(resltMap);
                        continue;
                    }
                    if (!isAllAuditPassStatus(bizDataObjs)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                        continue;
                    }
                    delBizDataList.addAll(bizDataObjs);
                    if (Objects.nonNull(bizDataRecord)) {
                        delBizDataRecordList.add(bizDataRecord);
                    }
                }
            }
            opBizDataList.addAll(bizDataObjs);
            if (Objects.nonNull(bizDataRecord)) {
                opBizDataRecordList.add(bizDataRecord);
            }
        }

        // Only the recurring path consults PersonChangeService before writing, since only
        // recurring rows carry salaryadjustrsn and action.
        if (isRecur) {
            recurBizDataDelOrAbandon(opBizDataList, operate, helper, opBizDataRecordList, delBizDataList, delBizDataRecordList, abandonBizDataList, abandonBizDataRecordList, resultList);
        } else {
            nonRecurBizDataDelOrAbandon(opBizDataList, operate, helper, opBizDataRecordList, delBizDataList, delBizDataRecordList, abandonBizDataList, abandonBizDataRecordList, resultList);
        }
    }

    // ---- from BizDataServiceHelper.6 ----


    /**
     * 递归废弃，删除业务数据
     *
     * @param opBizDataList         操作业务数据集合
     * @param operate               操作类型：E废弃 LD删除 LDE废弃删除
     * @param helper                服务
     * @param resultList            返回结果
     */
    private void recurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate, SWCDataServiceHelper helper,
                                          List<DynamicObject> opBizDataRecordList,List<DynamicObject> delBizDataList, List<DynamicObject> delBizDataRecordList, List<DynamicObject> abandonBizDataList,
                                          List<DynamicObject> abandonBizDataRecordList, List<Map<String, Object>> resultList) {
        // Rows linked to a person change (non-zero salaryadjustrsn or action) are first sent to
        // PersonChangeService to be abandoned. For "E" and "LD", only the rows it confirms are
        // updated or deleted, together with unlinked rows. Codes that already have an entry in
        // resultList, including new 1101 results, are left out of the "LDE" lists and out of the
        // success report.
        String statusFlag = "";
        String code = null;
        String errorMsg = null;
        List<DynamicObject> filterDelBizDataList = new ArrayList<>(10);
        List<DynamicObject> filterAbandonBizDataList = new ArrayList<>(10);
        Set<String> filterBizDataSet = new HashSet<>(16);
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");



        //捕获异常，回滚事务
        TXHandle txHandle = TX.requiresNew();
        try {
            log.info("abandonOrDelBizData opBizDataList size is:{}", opBizDataList.size());
            if (opBizDataList.size() > 0) {
                // Maps row ids back to row objects, so ids confirmed in the person-change reply
                // can be added to otherBizDataList.
                Map<Long, DynamicObject> cacheBizDataInfoMap = new HashMap<>(opBizDataList.size());
                for (DynamicObject bizDataObj : opBizDataList) {
                    cacheBizDataInfoMap.put(bizDataObj.getLong("id"), bizDataObj);
                }
                Map<Long, String> cacheBizDataMap = new HashMap<>(16);
                //非异动关联的业务数据集合
                List<DynamicObject> otherBizDataList = new ArrayList<>(10);

                // 查询异动信息
                List<Map<String, Object>> personChangeList = getPersonChangeInfo(opBizDataList, cacheBizDataMap, otherBizDataList);

                // 与异动服务交互，废弃异动数据
                if (personChangeList.size() > 0) {
                    PersonChangeService personChangeService = new PersonChangeService();
                    Map<String, Object> abandonResultMap = personChangeService.abandonPersonChange("2", personChangeList);
                    Boolean successFlag = (Boolean) abandonResultMap.get("success");
                    // An explicit FALSE from the service reports every row in cacheBizDataMap with
                    // 1101, and that map holds every row of the batch, linked or not. TRUE with an
                    // empty or missing detail list does the same. A null flag adds nothing and
                    // leaves the linked rows out of otherBizDataList.
                    if (successFlag != null && successFlag != true) {
                        // 异常情况 整批失败
                        for (Map.Entry<Long, String> entry : cacheBizDataMap.entrySet()) {
                            Map<String, Object> resltMap = new HashMap<>(5);
                            resltMap.put("status", "0");
                            resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
                            resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1101.getDesc());
                            resltMap.put("bizdatacode", entry.getValue());
                            resultList.add(resltMap);
                        }
                    } else if (successFlag != null && successFlag == true) {
                        List<Map<String, Object>> detailResultList = (List<Map<String, Object>>) abandonResultMap.get("result");
                        if (detailResultList != null && detailResultList.size() != 0) {
                            for (Map<String, Object> detailResultMap : detailResultList) {
                                Boolean detailSuccessFlag = (Boolean) detailResultMap.get("success");
                                // Per-row replies: a failed row gets 1101 under its code, and a
                                // confirmed row joins otherBizDataList if its id belongs to this
                                // batch.
                                if (detailSuccessFlag != null && detailSuccessFlag != true) {
                                    Long bizDataId = (Long) detailResultMap.get("bizDataId");
                                    // 需要废弃的数据 废弃失败
                                    Map<String, Object> resltMap = new HashMap<>(5);
                                    resltMap.put("status", "0");
                                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
                                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1101.getDesc());
                                    resltMap.put("bizdatacode", cacheBizDataMap.get(bizDataId));
                                    resultList.add(resltMap);
                                } else if (detailSuccessFlag != null && detailSuccessFlag == true) {
                                    Long bizDataId = (Long) detailResultMap.get("bizDataId");
                                    // 异动废弃成功的数据加入待操作列表
                                    if (cacheBizDataInfoMap.get(bizDataId) != null) {
                                        otherBizDataList.add(cacheBizDataInfoMap.get(bizDataId));
                                    }

                                }
                            }
                        } else {
                            // 需要废弃的数据 废弃失败
                            for (Map.Entry<Long, String> entry : cacheBizDataMap.entrySet()) {
                                Map<String, Object> resltMap = new HashMap<>(5);
                                resltMap.put("status", "0");
                                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
                                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1101.getDesc());
                                resltMap.put("bizdatacode", entry.getValue());
                                resultList.add(resltMap);
                            }
                        }
                    }


                }
                //记录异常的单据编码
                for (Map<String, Object> resultMap : resultList) {
                    // Collects every code already in resultList, whether from this batch's 1101
                    // entries, from the checks in abandonOrDelBizData, or from an earlier call on
                    // the same list, so none is reported again as a success. Entries without a
                    // code add null.
                    filterBizDataSet.add((String) resultMap.get("bizdatacode"));
                }
                // "E" writes the in-memory flag changes of otherBizDataList and of every data
                // record in opBizDataRecordList.
                if (SWCStringUtils.equals(operate, "E")) {
                    if (otherBizDataList.size() > 0) {
                        helper.update(otherBizDataList.toArray(new DynamicObject[otherBizDataList.size()]));
                    }
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        recordHelper.update(opBizDataRecordList.toArray(new DynamicObject[opBizDataRecordList.size()]));
                    }
                }else if (SWCStringUtils.equals(operate, "LD")) {
                    log.info("abandonOrDelBizData operate is LD");
                    // 批量删除业务数据
                    Object[] dataPks = otherBizDataList.stream().map(bizData -> bizData.getLong("id")).toArray();
                    log.info("abandonOrDelBizData prepare delete dataPks");
                    helper.delete(dataPks);
                    log.info("abandonOrDelBizData  opBizDataRecordList size is:{}",opBizDataRecordList.size());
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        Object[] recordPks = opBizDataRecordList.stream().map(record -> record.getLong("id")).toArray();
                        log.info("abandonOrDelBizData prepare delete recordPks");
                        recordHelper.delete(recordPks);
                    }
                } else if (SWCStringUtils.equals(operate, "LDE")) {

                    // 若异动服务废弃数据后，存在需要删除的数据，则剔除异动废弃数据操作失败的单号，其余加入待删除列表
                    if (delBizDataList.size() > 0) {
                        for (DynamicObject delBizDataObj : delBizDataList) {
                            String identifyNum = delBizDataObj.getString("identifynumber");
                            if (!filterBizDataSet.contains(identifyNum)) {
                                filterDelBizDataList.add(delBizDataObj);
                            }
                        }
                        if (filterDelBizDataList.size() > 0) {
                            log.info("delBizData operate is LDE");
                            // 批量删除
                            Object[] dataPks = filterDelBizDataList.stream().map(bizData -> bizData.getLong("id")).toArray();
                            log.info("delBizData prepare delete dataPks LDE");
                            helper.delete(dataPks);
                        }
                    }
                    // 删除业务操作记录
                    if (delBizDataRecordList.size() > 0) {
                        Object[] recordPks = delBizDataRecordList.stream().map(record -> record.getLong("id")).toArray();
                        log.info("delBizData prepare delete recordPks LDE");
                        recordHelper.delete(recordPks);
                    }
                    // 若异动服务废弃数据后，存在需要废弃的数据，则剔除异动废弃数据操作失败的单号，其余加入待废弃列表
                    if (abandonBizDataList.size() > 0) {
                        for (DynamicObject abandonBizDataObj : abandonBizDataList) {
                            String identifyNum = abandonBizDataObj.getString("identifynumber");
                            if (!filterBizDataSet.contains(identifyNum)) {
                                filterAbandonBizDataList.add(abandonBizDataObj);
                            }
                        }
                        if (filterAbandonBizDataList.size() > 0) {
                            helper.update(filterAbandonBizDataList.toArray(new DynamicObject[filterAbandonBizDataList.size()]));
                        }
                    }
                    // 废弃业务操作记录
                    if (abandonBizDataRecordList.size() > 0) {
                        recordHelper.update(abandonBizDataRecordList.toArray(new DynamicObject[abandonBizDataRecordList.size()]));
                    }

                }

            }
            // Reached only when no exception was thrown. statusFlag "1" with a null code marks
            // success for the rows reported below.
            statusFlag = "1";
            code = null;
        } catch (Exception e) {
            statusFlag = "0";
            code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            log.error("abandonOrDelBizData() error :", e);
            // 标记异常事务
            txHandle.markRollback();
        } finally {

            // For "E" and "LD", every row of opBizDataList without an earlier result is reported,
            // one entry per row, so a code stored under two items gets two entries. "LDE" reports
            // its filtered lists, tagged "LD" or "E".
            if (SWCStringUtils.equals(operate, "E") ||
                    SWCStringUtils.equals(operate, "LD")) {
                for (DynamicObject opBizData : opBizDataList) {
                    String bizdatacode = opBizData.getString("identifynumber");
                    if (!filterBizDataSet.contains(bizdatacode)) {
                        Map<String, Object> resltMap = new HashMap<>(3);
                        resltMap.put("bizdatacode", bizdatacode);
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resultList.add(resltMap);
                    }
                }
            } else if (SWCStringUtils.equals(operate, "LDE")) {
                if (filterDelBizDataList.size() > 0) {
                    for (DynamicObject delBizData : filterDelBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", delBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                    }
                }
                if (filterAbandonBizDataList.size() > 0) {
                    for (DynamicObject abandonBizData : filterAbandonBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", abandonBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                    }
                }

            }
            txHandle.close();
        }
    }


    /**
     * Caches every row's id and code. Rows with a non-zero salaryadjustrsn or action become
     * person-change requests with cycle 1; rows with neither go into otherBizDataList.
     */
    private List<Map<String, Object>> getPersonChangeInfo(List<DynamicObject> opBizDataList,
                                                          Map<Long, String> cacheBizDataMap, List<DynamicObject> otherBizDataList) {
        List<Map<String, Object>> personChangeList = new ArrayList<>(opBizDataList.size());
        for (DynamicObject bizDataObj : opBizDataList) {
            long bizDataId = bizDataObj.getLong("id");
            String identifyNum = bizDataObj.getString("identifynumber");
            cacheBizDataMap.put(bizDataId, identifyNum);
            long salaryadjustrsn = bizDataObj.getLong("salaryadjustrsn.id");
            long action = bizDataObj.getLong("action.id");
            if (salaryadjustrsn == 0 && action == 0) {
                otherBizDataList.add(bizDataObj);
            } else {
                Map<String, Object> personChangeMap = new HashMap<>(3);
                personChangeMap.put("bizDataId", bizDataId);
                personChangeMap.put("cycle", 1);
                personChangeList.add(personChangeMap);
            }
        }
        return personChangeList;
    }


    // ---- from BizDataServiceHelper.7 ----


    private void nonRecurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate,
                                             SWCDataServiceHelper SWCTableServiceHelper, List<DynamicObject> opBizDataRecordList,
                                             List<DynamicObject> delBizDataList, List<DynamicObject> delOpBizDataRecordList,
                                             List<DynamicObject> abandonBizDataList, List<DynamicObject> abandonBizDataRecordList,
                                             List<Map<String, Object>> resultList) {
        // Writes the same operations as the recurring path, without the person-change step, so
        // every row in the lists is written. status stays "" when opBizDataList is empty. No row
        // is reported in that case, because every row of the delete and abandon lists was also
        // added to opBizDataList.
        String status = "";
        String errorcode = null;
        String errormsg = null;
        TXHandle tx = TX.requiresNew();
        try {
            log.info("abandonOrDelBizData opBizDataList size is:{}",opBizDataList.size());
            if (opBizDataList.size() > 0) {
                SWCDataServiceHelper bizDataRecordServiceHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
                if (SWCStringUtils.equals(operate, "E")) {
                    SWCTableServiceHelper.update(opBizDataList.toArray(new DynamicObject[opBizDataList.size()]));
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        bizDataRecordServiceHelper.update(opBizDataRecordList.toArray(new DynamicObject[opBizDataRecordList.size()]));
                    }
                } else if (SWCStringUtils.equals(operate, "LD")) {
                    log.info("abandonOrDelBizData operate is LD");
                    Object[] bizDataIds = opBizDataList.stream().map(bizdata -> bizdata.getLong("id")).toArray();
                    log.info("abandonOrDelBizData prepare delete dataPks");
                    SWCTableServiceHelper.delete(bizDataIds);

                    log.info("abandonOrDelBizData  opBizDataRecordList size is:{}",opBizDataRecordList.size());
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        Object[] recordIds = opBizDataRecordList.stream().map(recordbizdata -> recordbizdata.getLong("id")).toArray();
                        log.info("abandonOrDelBizData prepare delete recordPks");
                        bizDataRecordServiceHelper.delete(recordIds);
                    }
                } else if (SWCStringUtils.equals(operate, "LDE")) {
                    if (delBizDataList.size() > 0) {
                        log.info("delBizData operate is LDE");
                        Object[] bizDataIds = delBizDataList.stream().map(bizdata -> bizdata.getLong("id")).toArray();
                        log.info("delBizData prepare delete dataPks LDE");
                        SWCTableServiceHelper.delete(bizDataIds);
                    }
                    if (delOpBizDataRecordList.size() > 0) {
                        Object[] recordIds = delOpBizDataRecordList.stream().map(recordbizdata -> recordbizdata.getLong("id")).toArray();
                        log.info("delBizData prepare delete recordPks LDE");
                        bizDataRecordServiceHelper.delete(recordIds);
                    }
                    if (abandonBizDataList.size() > 0) {
                        SWCTableServiceHelper.update(abandonBizDataList.toArray(new DynamicObject[abandonBizDataList.size()]));
                    }
                    if (abandonBizDataRecordList.size() > 0) {
                        bizDataRecordServiceHelper.update(abandonBizDataRecordList.toArray(new DynamicObject[abandonBizDataRecordList.size()]));
                    }
                }
                status = "1";
                errorcode = null;
            }
        } catch (Exception e) {
            status = "0";
            errorcode = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errormsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            log.error("abandonOrDelBizData() error:", e);
            tx.markRollback();
        } finally {
            // "LDE" reports one entry per row of the delete and abandon lists, tagged "LD" or "E".
            // Other operates report one entry per row of opBizDataList.
            if (SWCStringUtils.equals(operate, "LDE")) {
                if (delBizDataList.size() > 0) {
                    for (DynamicObject bizDataObj : delBizDataList) {
                        // 初始化返回结果
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
                        resltMap.put("status", status);
                        resltMap.put("errorcode", errorcode);
                        resltMap.put("errormsg", errormsg);
                        resltMap.put("operate","LD");
                        resultList.add(resltMap);
                    }
                }
                if (abandonBizDataList.size() > 0) {
                    for (DynamicObject bizDataObj : abandonBizDataList) {
                        // 初始化返回结果
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
                        resltMap.put("status", status);
                        resltMap.put("errorcode", errorcode);
                        resltMap.put("errormsg", errormsg);
                        resltMap.put("operate","E");
                        resultList.add(resltMap);
                    }
                }
            } else {
                for (DynamicObject bizDataObj : opBizDataList) {
                    // 初始化返回结果
                    Map<String, Object> resltMap = new HashMap<>(3);
                    resltMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
                    resltMap.put("status", status);
                    resltMap.put("errorcode", errorcode);
                    resltMap.put("errormsg", errormsg);
                    resultList.add(resltMap);
                }
            }
            // 释放连接
            tx.close();
        }
    }

    /**
     * 校验是否全部数据都已审核
     * @param bizDataObjs 业务数据
     * @return 是否全部数据都已审核
     */
    private boolean isAllAuditPassStatus(List<DynamicObject> bizDataObjs) {
        // An empty list counts as fully audited.
        for (DynamicObject bizDataObj : bizDataObjs) {
            String status = bizDataObj.getString("auditstatus");
            if (!SWCStringUtils.equals(status, "C")) {
                return false;
            }
        }
        return true;
    }

    private Boolean checkBizDataMustInput(String operate, Map<String, Object> bizDataMap, boolean isUseSalaryFilePerson) {
        // Checks every required field instead of stopping at the first, collecting the localized
        // names in inputTip only for the log line; the result is one flag. Salary-file mode
        // requires salaryfileid; depemp mode requires depempid and employeeid. operate "1" also
        // requires datasources and srcsystem.
        Boolean inputFlag = Boolean.TRUE;
        StringBuilder inputTip = new StringBuilder();

        //【前端业务数据唯一识别码】
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "bizdatacode"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【前端业务数据唯一识别码】","BizDataServiceHelper_0", "swc-hsas-business", new Object[0]));
        }

        //【批次号】
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "batchcode"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【批次号】","BizDataServiceHelper_1", "swc-hsas-business", new Object[0]));
        }

        //【薪资档案】
        if (isUseSalaryFilePerson) {
            if(SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "salaryfileid"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【薪资档案】","BizDataServiceHelper_10", "swc-hsas-business", new Object[0]));
            }
        } else {
            // 【组织人】
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "depempid"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【组织人】","BizDataServiceHelper_3", "swc-hsas-business", new Object[0]));
            }

            //【企业人】
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "employeeid"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【企业人】","BizDataServiceHelper_9", "swc-hsas-business", new Object[0]));
            }
        }

        //【业务项目】
        if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "bizitemid"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【业务项目】","BizDataServiceHelper_6", "swc-hsas-business", new Object[0]));
        }

        //【值】
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "value"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【值】","BizDataServiceHelper_7", "swc-hsas-business", new Object[0]));
        }

        //【生效日期】
        if (SWCObjectUtils.isEmpty(bizDataMap.get("bsed"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【生效日期】","BizDataServiceHelper_8", "swc-hsas-business", new Object[0]));
        }

        if (SWCStringUtils.equals(operate, "1")) {
            // 【数据来源】
            if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "datasources"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【数据来源】","BizDataServiceHelper_4", "swc-hsas-business", new Object[0]));
            }

            // 【前端系统】
            if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "srcsystem"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【前端系统】","BizDataServiceHelper_5", "swc-hsas-business", new Object[0]));
            }
        }

        // 【业务项目属性值】
        List<Map<String, Object>> propDataList = (List<Map<String, Object>>) bizDataMap.get("propdatalist");
        if (propDataList != null && propDataList.size() > 0){
            // Property entries need both bizitempropid and propvalue. The loop stops after the
            // first entry missing either, so later entries are not inspected.
            boolean isBreak = false;
            for (Map<String, Object> propDataMap : propDataList) {
                // 【业务项目属性】
                if (SWCObjectUtils.isEmpty(MapUtils.getLong(propDataMap, "bizitempropid"))) {
                    inputFlag = Boolean.FALSE;
                    inputTip.append(ResManager.loadKDString("【业务项目属性】","BizDataServiceHelper_11", "swc-hsas-business", new Object[0]));
                    isBreak = true;
                }
                // 【业务项目属性值】
                if (SWCStringUtils.isEmpty(MapUtils.getString(propDataMap, "propvalue"))) {
                    inputFlag = Boolean.FALSE;
                    inputTip.append(ResManager.loadKDString("【业务项目属性值】","BizDataServiceHelper_12", "swc-hsas-business", new Object[0]));
                    isBreak = true;
                }
                if (isBreak){
                    break;
                }
            }
        }
        if (!inputFlag) {
            // The logged text is the code, then the missing field names, then " is empty!".
            log.info("must input verification failed, bizDataCode : {}", inputTip.insert(0, MapUtils.getString(bizDataMap, "bizdatacode")).append(" is empty!"));
        }
        return inputFlag;
    }


    // ---- from BizDataServiceHelper.8 ----


	

	/**
	 * 组装业务数据，保存对象
	 * 
	 * @param helper           SWCDataServiceHelper辅助DynamicObject操作类
	 * @param bizDataMapList   第三方系统业务数据修改请求map集合
	 * @param dataRsList       返回结果内容
	 * @param operate          操作类型：新增或更新
	 * @param opsystem         操作数据来源系统
	 * @param isRecur          是否为固定数据（true:固定数据，false:不固定数据）
	 */
	private void getBizDataList(SWCDataServiceHelper helper, List<Map<String, Object>> bizDataMapList,
			List<Map<String, Object>> dataRsList, String operate, String opsystem, Boolean isRecur,
			Set<String> errorIdentifyNums, Map<Long, DynamicObject> bizItemPropMap, Map<Long, Set<Long>> cacheDepempAndSalaryFileRelMap) {

		// Builds one data object per accepted record, collects end-date adjustments of existing
		// recurring rows, and saves everything in one requiresNew transaction. Records rejected
		// here are added to errorIdentifyNums and reported into dataRsList. dataRsList also
		// receives every object that reached the save, with the shared outcome.
		List<DynamicObject> bizDataList = new ArrayList<>(bizDataMapList.size());

		// Ids are generated up front for the whole input but consumed in order, through
		// bizDataIdIndex, only by records that become objects. Rejected records leave spare ids
		// unused at the end of the array.
		long[] bizDataIds = null;
		if (isRecur) {
			bizDataIds = DB.genLongIds("hsas_recurbizdata", bizDataMapList.size());
		} else {
			bizDataIds = DB.genLongIds("hsas_nonrecurbizdata", bizDataMapList.size());
		}

		List<String> bizDataCodes = new ArrayList<>(10);
		Set<Long> salaryFileIds = new HashSet<>(bizDataMapList.size());
		Set<Long> bizItemIds = new HashSet<>(bizDataMapList.size());
		Set<Long> needDepempUpdateSalaryFileSet = new HashSet<>(bizDataMapList.size());

		BizDataHelper bizDataHelper = new BizDataHelper();

		for (Map<String, Object> bizDataMap : bizDataMapList) {
			String identifynumber = MapUtils.getString(bizDataMap, "bizdatacode");
			bizDataCodes.add(identifynumber);
			Long salaryFileId = MapUtils.getLong(bizDataMap, "salaryfileid");
			salaryFileIds.add(salaryFileId);
			Long bizItemId = MapUtils.getLong(bizDataMap, "bizitemid");
			bizItemIds.add(bizItemId);
			
			// With a depemp relation, recurring records add every salary file of their depemp to
			// salaryFileIds, so those files' existing rows are loaded too. For hpdi records with
			// datasources "3", those files are also marked so their change records use OPERATE_ADD
			// instead of OPERATE_ITF_ADD.
			if (isRecur && (null != cacheDepempAndSalaryFileRelMap) && (cacheDepempAndSalaryFileRelMap.size() != 0)) {
				Long depempid = MapUtils.getLong(bizDataMap, "depempid");
				if (depempid == null) {
					continue;
				}
				Set<Long> allSalaryFileIdSet = cacheDepempAndSalaryFileRelMap.get(depempid);
				if (allSalaryFileIdSet == null || allSalaryFileIdSet.size() == 0) {
					continue;
				}
				salaryFileIds.addAll(allSalaryFileIdSet);
				String datasources = MapUtils.getString(bizDataMap, "datasources");
				if (SWCStringUtils.equals(opsystem, "hpdi") && SWCStringUtils.equals(datasources, "3")) {
					needDepempUpdateSalaryFileSet.addAll(allSalaryFileIdSet);
				}
			}
		}

		Table<Long, Long, List<DynamicObject>> recurBizData = null;
		if (isRecur) {
			// Existing recurring rows by salary file and item. They are used both to detect
			// conflicts and to compute which rows need a new bsled.
			recurBizData = bizDataHelper.getRecurBizData(salaryFileIds, bizItemIds);
		}

		Map<Long, DynamicObject> salaryFileDataMap = this.getSalaryFileData(salaryFileIds);
		// Existing rows with the same codes from the same opsystem. An insert must find none; an
		// update ("2") must find one with zero usage.
		DynamicObject[] bizDataColl = this.getBizDataColl(helper, bizDataCodes, opsystem, false);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			identifynumBizdataMap.put(identifynum, bizData);
		}
		
		List<DynamicObject> allUpdateBsledList = new ArrayList<>(10);
		
		List<DynamicObject> bizDataBsledRecordList = new ArrayList<>(10);
		
		// 需推送至hpdi的数据
		List<Map<String, Object>> needPushHpdiDataList = new ArrayList<>(10);
		
		// 保存日志数据
		List<BizDataModifyRecEntity> needSaveLogDataList = new ArrayList<>(10);
		
		// Holds the bsled of existing rows before adjustment, keyed by code + '#' + item id. It
		// supplies the before value of change records and logs.
		Map<String, Date> bizDataBsledDateMap = new HashMap<>(16);

		SWCDataServiceHelper bsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");

		log.info("bizDataMapList size is:{}", bizDataMapList.size());
		
		List<Map<String, Object>> personChangeInfoList = new ArrayList<>(10);
		
		int bizDataIdIndex = 0;

		for (Map<String, Object> bizDataMap : bizDataMapList) {

			String identifyNum = MapUtils.getString(bizDataMap, "bizdatacode");
			// 如果该identifyNum非法，则不需要生成bizDataObj对象
			if (errorIdentifyNums.contains(identifyNum)) {
				// Codes rejected by earlier stages or by earlier rounds are skipped.
				continue;
			}

			// Dates are truncated to a day and written back to the record map, which is the value
			// stored in the row. A parse failure keeps the original value.
			Date bsed = (Date) bizDataMap.get("bsed");
			if (bsed != null) {
				try {
					bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
					bizDataMap.put("bsed", bsed);
				} catch (ParseException e) {
					log.info("getBizDataList bsed formatDateToDate error!");
				}
			}

			Date bsled = (Date) bizDataMap.get("bsled");

			if (bsled != null) {
				try {
					bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
					bizDataMap.put("bsled", bsled);
				} catch (ParseException e) {
					log.info("getBizDataList bsled formatDateToDate error!");
				}
			}

			Long salaryFileId = MapUtils.getLong(bizDataMap, "salaryfileid");

			Long bizItemGroupId = MapUtils.getLong(bizDataMap, "bizdataaccesstplid");

			String batchcode = MapUtils.getString(bizDataMap, "batchcode");

			Long bizItemId = MapUtils.getLong(bizDataMap, "bizitemid");

			Long bizDataRecordId = MapUtils.getLong(bizDataMap, "bizdatarecord");

			List<Map<String, Object>> propdatalist = (List<Map<String, Object>>) bizDataMap.get("propdatalist");

			Map<String, Object> rsMap = new HashMap<>(16);
			rsMap.put("bizdatacode", identifyNum);
			rsMap.put("salaryfileid", salaryFileId);

			// An end before the start fails with 1060, for example bsed on day 10 with bsled on
			// day 9.
			if (bsed != null && bsled != null && bsed.getTime() > bsled.getTime()) {
				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1060.getCode());
				rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1060.getDesc());
				dataRsList.add(rsMap);
				errorIdentifyNums.add(identifyNum);
				continue;
			}

			// operate "2" replaces an existing row: the row must exist (else 1020) and be unused
			// (else 1050). The old row is deleted inside the transaction before the new one is
			// saved. Any other operate inserts, and fails with 1010 if the code already exists for
			// this opsystem.
			if (SWCStringUtils.equals(operate, "2")) {
				if (!identifynumBizdataMap.containsKey(identifyNum)) {
					rsMap.put("status", "0");
					rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
					rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
					dataRsList.add(rsMap);
					errorIdentifyNums.add(identifyNum);
					log.info("correct bizdata ,bizdatacode not find!");
					continue;
				} else {
					// 当更新业务数据时,需要判断要被更新的业务数据的使用次数，若为0，则该业务数据可以更新，反之则不能
					DynamicObject dyObj = identifynumBizdataMap.get(identifyNum);
					int usageCount = dyObj.getInt("usagecount");
					if (usageCount > 0) {
						rsMap.put("status", "0");
						rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
						rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
						dataRsList.add(rsMap);
						errorIdentifyNums.add(identifyNum);
						continue;
					}
				}
			} else {
				if (identifynumBizdataMap.containsKey(identifyNum)) {
					rsMap.put("status", "0");
					rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
					rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1010.getDesc());
					dataRsList.add(rsMap);
					errorIdentifyNums.add(identifyNum);
					log.info("add new bizdata ,bizdatacode already exists!");
					continue;
				}
			}

			// The salary file must be loadable (1032) and must have a first effective date (1031).
			// Its payroll group is reported back as calpayrollid.
			DynamicObject salaryFileObj = salaryFileDataMap.get(salaryFileId);

			if (SWCObjectUtils.isEmpty(salaryFileObj)) {

				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
				rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1032.getDesc());
				dataRsList.add(rsMap);
				errorIdentifyNums.add(identifyNum);

				continue;
			}

			Long calpayrollid = salaryFileObj.getLong("payrollgroup.id");
			rsMap.put("calpayrollid", calpayrollid);
			log.info("calpayrollid is ：{}", calpayrollid);

			// 薪资档案没有首次生效日期时不保存该业务数据
			Date firstBsed = salaryFileObj.getDate("firstbsed");
			log.info("get firstBsed value is:{}", firstBsed);
			if (firstBsed == null) {
				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1031.getCode());
				rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1031.getDesc());
				dataRsList.add(rsMap);
				errorIdentifyNums.add(identifyNum);

				continue;
			}

			// For recurring data, existing rows of the same file and item that conflict with the
			// new interval reject the record with 1035. Otherwise their current bsled values are
			// cached before dealNeedUpdateBsledData computes which of them get a new one.
			if (isRecur && recurBizData != null) {
				log.info("start to recurBizData!");
				List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
				if (dynamicObjects != null && dynamicObjects.size() > 0) {

					log.info("recurBizData start get errorIdentifyNumList!");
					List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(bsed, bsled, dynamicObjects,
							identifyNum);
					log.info("recurBizData get errorIdentifyNumList size:{}", errorIdentifyNumList.size());
					if (errorIdentifyNumList.size() > 0) {

						log.info("start get errorIdentifyNumList size!");
						rsMap.put("status", "0");
						rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1035.getCode());
						rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1035.getDesc());
						dataRsList.add(rsMap);
						errorIdentifyNums.add(identifyNum);

						continue;
					}
					
					for(DynamicObject dataObj: dynamicObjects) {
						String oldBizDataCode = dataObj.getString("identifynumber");
						Long oldBizItemId = dataObj.getLong("bizitem.id");
						Date oldBsled = dataObj.getDate("bsled");
						if (oldBsled != null) {
							bizDataBsledDateMap.put(oldBizDataCode+'#'+oldBizItemId, oldBsled);
						}
					}

				}

				List<DynamicObject> currentNeedUpdateBsledList = new ArrayList<>(10);
				log.info("recurBizData start get needUpdateBsledList!");
				List<DynamicObject> needUpdateBsledList = bizDataHelper.dealNeedUpdateBsledData(recurBizData,
						salaryFileId, bizItemId, bsed, bsled);

				log.info("need needUpdateBsledList value is:{}", needUpdateBsledList);
				if (needUpdateBsledList != null && needUpdateBsledList.size() > 0) {
					allUpdateBsledList.addAll(needUpdateBsledList);
					currentNeedUpdateBsledList.addAll(needUpdateBsledList);
				}

				log.info("recurBizData salaryFileIds is:{}", salaryFileIds);
				// The depemp's other salary files get the same treatment, but a conflict on one of
				// them only skips that file. The record itself is still accepted.
				Long depempId = MapUtils.getLong(bizDataMap, "depempid");
				if(depempId != null) {
					Set<Long> cacheSalaryFileIdSet = cacheDepempAndSalaryFileRelMap.get(depempId);
					if(cacheSalaryFileIdSet != null) {
						for(Long depempSalaryFileId: cacheSalaryFileIdSet) {
							if(depempSalaryFileId.longValue() == salaryFileId.longValue()) {
								continue;
							}
							log.info("start to depempt recurBizData!");
							List<DynamicObject> depempDynamicObjects = recurBizData.get(depempSalaryFileId, bizItemId);
							if(depempDynamicObjects != null && depempDynamicObjects.size() > 0) {
								log.info("recurBizData depempt start get errorIdentifyNumList!");
								List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(bsed, bsled,
										depempDynamicObjects, identifyNum);
								log.info("recurBizData depempt get errorIdentifyNumList size:{}", errorIdentifyNumList.size());
								if (errorIdentifyNumList.size() > 0) {
									log.info("start get depempt errorIdentifyNumList is:{}", errorIdentifyNumList);
									continue;
								}
							}
							log.info("recurBizData depempt start get needUpdateBsledList!");
							List<DynamicObject> depempNeedUpdateBsledList = bizDataHelper.dealNeedUpdateBsledData(recurBizData,
									depempSalaryFileId, bizItemId, bsed, bsled);
							
							log.info("need depempt needUpdateBsledList value is:{}", depempNeedUpdateBsledList);
							if (depempNeedUpdateBsledList != null && depempNeedUpdateBsledList.size() > 0) {
								allUpdateBsledList.addAll(depempNeedUpdateBsledList);
								currentNeedUpdateBsledList.addAll(depempNeedUpdateBsledList);
							}
						}
					}
				}
				// Each adjusted row yields a change record whose opbizdatacode is the incoming
				// record's code, plus a log entry and an hpdi push map. optype and operate are
				// OPERATE_ADD for files of hpdi datasource-"3" depemps and OPERATE_ITF_ADD
				// otherwise.
				if (currentNeedUpdateBsledList != null && currentNeedUpdateBsledList.size() > 0) {
					String opBizDataCode = MapUtils.getString(bizDataMap, "bizdatacode");
					for(DynamicObject updateObj: currentNeedUpdateBsledList) {
						DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
						Long updateSalaryFileId = updateObj.getLong("salaryfile.id");
						bsledRecordObj.set("salaryfile", updateSalaryFileId);
						Long oldBizItemId = updateObj.getLong("bizitem.id");
						bsledRecordObj.set("bizitem", oldBizItemId);
						String bizDataCode = updateObj.getString("identifynumber");
						bsledRecordObj.set("bizdatacode", bizDataCode);
						bsledRecordObj.set("opbizdatacode", opBizDataCode);
						Date beforeBsled = bizDataBsledDateMap.get(bizDataCode+'#'+oldBizItemId);
						if (beforeBsled != null) {
							bsledRecordObj.set("beforebsled", beforeBsled);
						}
						bsledRecordObj.set("afterbsled", updateObj.getDate("bsled"));
						if(needDepempUpdateSalaryFileSet.contains(updateSalaryFileId)) {
							bsledRecordObj.set("optype", BizDataOperateEnum.OPERATE_ADD.getCode());
						} else {
							bsledRecordObj.set("optype", BizDataOperateEnum.OPERATE_ITF_ADD.getCode());
						}
						bsledRecordObj.set("modifier", RequestContext.get().getCurrUserId());
						bsledRecordObj.set("modifytime", new Date());
						bizDataBsledRecordList.add(bsledRecordObj);
						// 保存业务数据日志实体对象
						BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
						dataModifyRec.setSalaryFileId(updateSalaryFileId);
						dataModifyRec.setBizDataNum(bizDataCode);
						dataModifyRec.setOpBizDataNum(opBizDataCode);
						dataModifyRec.setBizItemId(oldBizItemId);
						dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
						if (beforeBsled != null) {
							String beforeUpdateBsed = SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd");
							dataModifyRec.setBeforeUpdate(beforeUpdateBsed);
						}
						if(updateObj.getDate("bsled") != null) {
							String afterUpdateBsed = SWCDateTimeUtils
									.format(updateObj.getDate("bsled"), "yyyy-MM-dd");
							dataModifyRec.setAfterUpdate(afterUpdateBsed);
						}
						dataModifyRec.setDataSources(updateObj.getString("datasources"));
						if(needDepempUpdateSalaryFileSet.contains(updateSalaryFileId)) {
							dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ADD.getCode());
						}  else {
							dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ITF_ADD.getCode());
						}
						dataModifyRec.setDataId(updateObj.getLong("id"));
						dataModifyRec.setModelType("1");
						needSaveLogDataList.add(dataModifyRec);
					}
					
					for(DynamicObject updateObj: currentNeedUpdateBsledList) {
						Map<String, Object> needPushHpdiDataMap = new HashMap<>(16);
						String bizDataCode = updateObj.getString("identifynumber");
						needPushHpdiDataMap.put("bizdatacode", bizDataCode);
						needPushHpdiDataMap.put("operatebizdatacode", opBizDataCode);
						Long oldBizItemId = updateObj.getLong("bizitem.id");
						needPushHpdiDataMap.put("bizitem", oldBizItemId);
						Long updateSalaryFileId = updateObj.getLong("salaryfile.id");
						needPushHpdiDataMap.put("salaryfile", updateSalaryFileId);
						needPushHpdiDataMap.put("modeltype", "1");
						if(needDepempUpdateSalaryFileSet.contains(updateSalaryFileId)) {
							needPushHpdiDataMap.put("operate", BizDataOperateEnum.OPERATE_ADD.getCode());
						} else {
							needPushHpdiDataMap.put("operate", BizDataOperateEnum.OPERATE_ITF_ADD.getCode());
						}
						needPushHpdiDataMap.put("bsled", updateObj.getDate("bsled"));
						needPushHpdiDataMap.put("modifier", RequestContext.get().getCurrUserId());
						needPushHpdiDataList.add(needPushHpdiDataMap);
					}
				}
			}

			DynamicObject bizDataObj = helper.generateEmptyDynamicObject();

			String dataValue = null;

			// 判断第三方传数值是否加密
			if (null != bizDataMap.get("isencrypted")
					&& MapUtils.getBoolean(bizDataMap, "isencrypted")) {
				// The value is decoded with Encrypters.decode only when isencrypted is true.
				// Validation already decoded it the same way and reported 1091 when decoding
				// failed.
				log.info("get start Encrypters decode value");
				dataValue = Encrypters.decode(MapUtils.getString(bizDataMap, "value"));
				log.info("get Encrypters decode value end");
			} else {
				log.info("get start MapUtils value");
				dataValue = MapUtils.getString(bizDataMap, "value");
				log.info("get MapUtils value is:{}", dataValue);
			}
			
			// 业务数据IDs
			Long bizDataId = bizDataIds[bizDataIdIndex];
			// Using the pre-generated id lets the person-change request below refer to the row
			// before it is saved.
			bizDataObj.set("id", bizDataId);
			bizDataObj.set("identifynumber", identifyNum);
			bizDataObj.set("opsystem", opsystem);
			bizDataObj.set("batchnumber", batchcode);
			bizDataObj.set("bizdataaccesstpl", bizItemGroupId);
			bizDataObj.set("salaryfile", salaryFileId);
			bizDataObj.set("bizitem", bizItemId);
			bizDataObj.set("currency", MapUtils.getLong(bizDataMap, "currencyid"));
			bizDataObj.set("bsed", bizDataMap.get("bsed"));
			
			bizDataObj.set("bsled", bizDataMap.get("bsled"));
			bizDataObj.set("description", MapUtils.getString(bizDataMap, "description"));
			bizDataObj.set("datavalue", dataValue);
			bizDataObj.set("datasources", MapUtils.getString(bizDataMap, "datasources"));
			bizDataObj.set("srcsystem", MapUtils.getString(bizDataMap, "srcsystem"));
			// New rows are stored as audited ("C").
			bizDataObj.set("auditstatus", "C");
			
			bizDataObj.set("employee", MapUtils.getLong(bizDataMap, "employeeid"));
			bizDataObj.set("depemp", MapUtils.getLong(bizDataMap, "depempid"));
			bizDataObj.set("frequency",  MapUtils.getLong(bizDataMap, "calfrequencyid"));
			bizDataObj.set("payrollgroupid", calpayrollid);
			
			long userId = RequestContext.get().getCurrUserId();
			bizDataObj.set("creator", userId);
			bizDataObj.set("modifier", userId);
			
			bizDataObj.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifyNum, bizItemId));
			if (isRecur) {
				// Recurring rows store salaryadjustrsn and action when they are non-zero. A
				// person-change request is queued only when at least one is set and operate is
				// "1"; it carries the row id, the code, the salary file and bsed as the change
				// date.
				Map<String, Object> personChangeInfo = MapUtils.getMap(bizDataMap, "personchangeinfo");
				if ((null != personChangeInfo) && (personChangeInfo.size() > 0)) {
					Long salaryadjustrsn = MapUtils.getLong(personChangeInfo, "salaryadjustrsn");
					boolean needSave = false;
					if (null != salaryadjustrsn && salaryadjustrsn != 0L) {
						bizDataObj.set("salaryadjustrsn", salaryadjustrsn);
						needSave = true;
					}
					Long action = MapUtils.getLong(personChangeInfo, "action");
					if (null != action && action != 0L) {
						bizDataObj.set("action", action);
						needSave = true;
					}
					if (needSave && operate.equals("1")) {
						Map<String, Object> personChangeInfoMap = new HashMap<>(16);
						personChangeInfoMap.put("salaryFileId", salaryFileId);
						if (null != salaryadjustrsn && salaryadjustrsn != 0L) {
							personChangeInfoMap.put("salaryAdjustRsnId", salaryadjustrsn);
						}
						if (null != action && action != 0L) {
							personChangeInfoMap.put("actionId", action);
						}
						personChangeInfoMap.put("bizDataCode", identifyNum);
						personChangeInfoMap.put("cycle", 1);
						personChangeInfoMap.put("bizDataId", bizDataId);
						personChangeInfoMap.put("changeDate", bizDataMap.get("bsed"));
						personChangeInfoList.add(personChangeInfoMap);
					}
				}
				// 保存业务项分类属性
				StringBuilder propSb = new StringBuilder();
				// Each property becomes an entry row. Properties found in bizItemPropMap also
				// build the propval text, pairs of "name：value" joined by "；", for example
				// "A：1；B：2" for two properties.
				DynamicObjectCollection propValEntry = helper.generateEmptyEntryCollection(bizDataObj,
						"recurbizpropentry");
				if (propdatalist != null && propdatalist.size() > 0) {
					int size = propdatalist.size();
					for (int i = 0; i < size; i++) {
						Map<String, Object> propdatamap = propdatalist.get(i);
						Long bizitempropid = MapUtils.getLong(propdatamap, "bizitempropid");
						String propvalue = MapUtils.getString(propdatamap, "propvalue");

						DynamicObject propValObj = new DynamicObject(propValEntry.getDynamicObjectType());
						propValObj.set("bizitemprop", bizitempropid);
						propValObj.set("propdatavalue", propvalue);
						propValEntry.add(propValObj);

						DynamicObject propObj = bizItemPropMap.get(bizitempropid);
						if (!SWCObjectUtils.isEmpty(propObj)) {
							propSb.append(propObj.getString("name")).append('：').append(propvalue);
							if (i != size - 1) {
								propSb.append('；');
							}
						}
					}
				}
				if (propValEntry.size() > 0) {
					bizDataObj.set("recurbizpropentry", propValEntry);
					bizDataObj.set("propval", propSb.toString());
				}

			} else {
				// Non-recurring rows copy the organization, payroll group, payroll region, admin
				// org and employee group from the salary file.
				bizDataObj.set("org", salaryFileObj.getLong("org.id"));
				bizDataObj.set("payrollgroup", calpayrollid);
				bizDataObj.set("payrollregion",
						salaryFileObj.getLong("payrollregion.id"));
				bizDataObj.set("adminorg",
						salaryFileObj.getLong("adminorg.id"));
				bizDataObj.set("empgroup",
						salaryFileObj.getLong("empgroup.id"));

				// 未传业务数据记录时，取负的业务数据ID
				if (bizDataRecordId == null) {
					// Without a data record id, the negative of the row id is stored, so row 123
					// points to -123.
					bizDataObj.set("bizdatarecord", -bizDataId);
				} else {
					bizDataObj.set("bizdatarecord", bizDataRecordId);
				}
			}
			// 设置自定义扩展属性值
			this.commSetExtPropValue(bizDataObj, bizDataMap);

			bizDataList.add(bizDataObj);
			
			bizDataIdIndex++;
		}
		
		log.info("add bizDataList size is :{}", bizDataList.size());

		// The extension point may replace the list; the saved list is the one read back from the
		// event.
		AfterBizDataListEvent afterBizDataListEvent = new AfterBizDataListEvent(bizDataList, null);
		this.invokeAfterBizDataList(afterBizDataListEvent);
		// 获取在 AfterBizDataListEvent 中被订阅方修改过的实体数据
		bizDataList = afterBizDataListEvent.getBizDataList();

		TXHandle txHandle;
		String status = "";
		String code = null;
		String message = null;

		boolean errorIdNumsNotNull = CollectionUtils.isNotEmpty(errorIdentifyNums);
		if (bizDataList.size() > 0) {
			txHandle = TX.requiresNew();
			try {
				// Codes rejected during this call are removed before saving, in case an object for
				// them was built or returned by the extension.
				if (errorIdNumsNotNull) {
					bizDataList = bizDataList.stream()
							.filter(bizDataItem -> !errorIdentifyNums.contains(bizDataItem.getString("identifynumber")))
							.collect(Collectors.toList());
				}
				
				// For an update, the old rows are deleted first, except those whose code was
				// rejected. The delete and the save share the transaction.
				if (bizDataColl.length > 0 && operate.equals("2")) {
					if (errorIdNumsNotNull) {
						List<DynamicObject> bizDataCollNew = Arrays.stream(bizDataColl)
								.filter(bizDataItem -> !errorIdentifyNums
										.contains(bizDataItem.getString("identifynumber")))
								.collect(Collectors.toList());
						bizDataColl = bizDataCollNew.toArray(new DynamicObject[bizDataCollNew.size()]);
					}
					helper.delete(bizDataColl);
				}
				helper.save(bizDataList.toArray(new DynamicObject[bizDataList.size()]));
				
				// Change records, the hpdi push and the logs are written only when at least one
				// existing row got a new bsled.
				if(null != allUpdateBsledList && allUpdateBsledList.size() > 0) {
					long startTime = System.currentTimeMillis();
					helper.update(allUpdateBsledList.toArray(new DynamicObject[allUpdateBsledList.size()]));
					long endTime = System.currentTimeMillis();
					log.info("allUpdateBsledList update bsled use time:{}", (endTime-startTime));
					if(bizDataBsledRecordList != null && bizDataBsledRecordList.size() > 0) {
						startTime = System.currentTimeMillis();
						bsledRecordHelper.save(bizDataBsledRecordList.toArray(new DynamicObject[bizDataBsledRecordList.size()]));
						endTime = System.currentTimeMillis();
						log.info("bizDataBsledRecordList insert bsledrecord use time:{}", (endTime-startTime));
					}
					
					if (needPushHpdiDataList != null && needPushHpdiDataList.size() > 0) {
						log.info("BizDataServiceHelper needPushHpdiDataList is:{}", needPushHpdiDataList);
						
						startTime = System.currentTimeMillis();
						Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService(
							   "hpdi", "IHPDIBizDataService","updateBizData",new Object[] {needPushHpdiDataList});
						endTime = System.currentTimeMillis();
						log.info("needPushHpdiDataList cal use time:{}", (endTime-startTime));
						
						log.info("BizDataServiceHelper needPushHpdiDataList result is:{}", result);
					}
					
					if(needSaveLogDataList.size() > 0) {
						log.info("BizDataServiceHelper synBizData save bizData log");
						startTime = System.currentTimeMillis();
						BizDataModifyRecHelper.saveBizDataModifyRec(needSaveLogDataList);
						endTime = System.currentTimeMillis();
						log.info("needSaveLogDataList saveBizDataModifyRec use time:{}", (endTime-startTime));
					}
				}
				
				// Person-change requests are sent from a pool thread in pages of
				// PERSONCHANGE_BATCHSIZE. totalPage is the ceiling of size / 1000, so 2500
				// requests give pages [0, 1000), [1000, 2000) and [2000, 2500). The task is
				// submitted from inside the try, before status is set.
				if(personChangeInfoList.size() > 0) {
					int listSize = personChangeInfoList.size();
					int totalPage = 0;
					if (listSize % PERSONCHANGE_BATCHSIZE == 0) {
						totalPage = listSize / PERSONCHANGE_BATCHSIZE;
					} else {
						totalPage = listSize / PERSONCHANGE_BATCHSIZE + 1;
					}
					int pageCount = totalPage;
					// The request context is copied here and installed in the pool thread, because
					// the task runs outside the calling thread.
					RequestContext ctx = RequestContext.copyAndSet(RequestContext.get());
					SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
						RequestContext.copyAndSet(ctx);
						PersonChangeService personChangeService = new PersonChangeService();
						for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
							List<Map<String, Object>> sendList = null;
							if (pageIndex == pageCount - 1) {
								sendList = personChangeInfoList.subList(pageIndex * PERSONCHANGE_BATCHSIZE, listSize);
							} else {
								sendList = personChangeInfoList.subList(pageIndex * PERSONCHANGE_BATCHSIZE, (pageIndex + 1) * PERSONCHANGE_BATCHSIZE);
							}
							personChangeService.genPersonChangeForBizData(sendList);
						}
					});
				}
				status = "1";
				log.info("excute save DB success !");
			} catch (Exception e) {

				// 根据异常信息判断是否为唯一性冲突
				String errorMsg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();

				status = "0";

				// A message that contains "duplicate", in any case, is reported as 1010, the same
				// code as an existing bizdatacode. Any other exception is reported as 2020.
				if (errorMsg.contains("duplicate")) {
					code = BizDataFailStatusEnum.FAILSTATUS_1010.getCode();
					message = BizDataFailStatusEnum.FAILSTATUS_1010.getDesc();
					log.error("Duplicate key Exception!!");
				} else {

					code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
					message = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();

				}

				log.error("excute save DB fail !");

				txHandle.markRollback();

			} finally {
				// Every object that reached the save is reported with the shared outcome, along
				// with its payroll group and salary file.
				for (DynamicObject bizDataObj : bizDataList) {
					Map<String, Object> rsMap = new HashMap<>();
					rsMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
					rsMap.put("calpayrollid", bizDataObj.getLong("payrollgroupid"));
					rsMap.put("salaryfileid", bizDataObj.getLong("salaryfile"));
					rsMap.put("status", status);
					rsMap.put("errorcode", code);
					rsMap.put("errormsg", message);
					dataRsList.add(rsMap);
				}
				txHandle.close();
			}

		}

	}


    // ---- from BizDataServiceHelper.9 ----

    /**
     * 单据数据变更后调用
     *
     * @param arg
     */
    private void invokeAfterBizDataList(AfterBizDataListEvent arg) {
        // BizDataSynExtService is given to the proxy as the default implementation, and
        // afterBizDataList is called through callReplaceIfPresent under the extension point id
        // given here. Callers then read the possibly replaced lists back from the event.
        IBizDataSynExtService ExtService = new BizDataSynExtService();
        HRPluginProxy<IBizDataSynExtService> hrPluginProxy =
                HRPlugInProxyFactory.create(ExtService, IBizDataSynExtService.class, "kd.sdk.swc.hsas.business.extpoint.bizdata.IBizDataSynExtService#afterBizDataList", null);
        hrPluginProxy.callReplaceIfPresent(extService -> {
            extService.afterBizDataList(arg);
            return null;
        });
    }

    /**
     * 用业务数据map中的值填充单据数据对象中的空字段
     *
     * @param bizDataObj 单据数据对象
     * @param bizDataMap 业务数据map
     */
    private void commSetExtPropValue(DynamicObject bizDataObj, Map<String, Object> bizDataMap) {
        // Walks every field of the entity type and copies the map value into fields that are still
        // null, 0L or an empty string. Reference fields are looked up under their name plus "id",
        // so field currency reads key currencyid. Fields that already hold a value keep it.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataObj.getDataEntityType().getName());
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();

        for (Map.Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()) {
            String propkey = field.getKey();
            Object bizVal = bizDataObj.get(propkey);
            boolean bizValIsNull = bizVal == null;
            if (bizVal instanceof Long && (Long) bizVal == 0L) {
                bizValIsNull = true;
            }
            if (bizVal instanceof String && SWCStringUtils.isEmpty((String) bizVal)) {
                bizValIsNull = true;
            }
            if (field.getValue() instanceof BasedataProp) {
                propkey = field.getKey() + "id";
            }

            Object mapVal = bizDataMap.get(propkey);
            if (bizValIsNull && mapVal != null) {
                bizDataObj.set(field.getKey(), mapVal);
            }
        }
    }

    private Map<Long, DynamicObject> getSalaryFileData(Set<Long> salaryFileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Loads the fields getBizDataList needs: firstbsed, payroll group, organization, payroll
        // region, admin org and employee group.
        QFilter filter = new QFilter("id", "in", salaryFileIds);
        DynamicObject[] salaryFileColl = helper.query("id, firstbsed, payrollgroup, org.id, payrollregion.id, "
                        + "adminorg.id, empgroup.id",
                new QFilter[]{filter});
        Map<Long, DynamicObject> salaryFileDataMap = new HashMap<>(salaryFileColl.length);
        for (DynamicObject salaryFile : salaryFileColl) {
            salaryFileDataMap.put(salaryFile.getLong("id"), salaryFile);
        }
        return salaryFileDataMap;
    }

    /**
     * 获取业务数据集合
     *
     * @param helper
     * @param bizDataCodes 业务数据标识号集合
     * @param opsystem     操作系统来源
     * @param isRecur      是否周期业务项目
     * @return DynamicObject[] 单据数据集合
     */
    private DynamicObject[] getBizDataColl(SWCDataServiceHelper helper,
                                           List<String> bizDataCodes, String opsystem, boolean isRecur) {
        // Codes are matched together with opsystem. The recurring field list adds salaryadjustrsn
        // and action for the person-change step; the other list adds updatetimes, which
        // checkBsedUpdateTimes reads.
        QFilter filter = new QFilter("identifynumber", "in", bizDataCodes);
        filter.and("opsystem", "=", opsystem);
        if (isRecur) {
            return helper.query("id, identifynumber, usagecount,nocounttimes, auditstatus, bsed, bsled, opsystem, salaryfile, "
                            + "bizitem, datasources, opreason, salaryadjustrsn, action"
                    , new QFilter[]{filter});
        }
        return helper.query("id, identifynumber, usagecount,nocounttimes, auditstatus, bsed, bsled, opsystem, salaryfile, "
                        + "bizitem, datasources, opreason, updatetimes"
                , new QFilter[]{filter});
    }

    private void setEarliestAndLastDate(Date earliestBsed, Date lastBsled, Map<String, Object> paramMap) {
        Date bsed = (Date) paramMap.get("bsed");
        Date bsled = (Date) paramMap.get("blsed");
        if (earliestBsed == null || bsed.before(earliestBsed)) {
            earliestBsed = bsed;
        }
        if (lastBsled == null || bsled.after(lastBsled)) {
            lastBsled = bsled;
        }
    }

    /**
     * Items are also filtered by BizDataHelper.getClassificationFilter. An id outside that filter
     * is missing from the result, so get returns null for it.
     */
    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet, Map<Long, DynamicObject> collectBizItemMap) {
        // 获取业务项目
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "in", bizItemSet);
        filter.and(BizDataHelper.getClassificationFilter());
        // 取业务项目
        DynamicObject[] bizItemColl = helper.query("id,cycle,ctrlstrategy,bizitempropentry.bizitemprop", new QFilter[]{filter});
        Map<Long, Boolean> bizItemIsRecurMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItem : bizItemColl) {
            Boolean isRecurItem = bizItem.getBoolean("cycle");
            bizItemIsRecurMap.put(bizItem.getLong("id"), isRecurItem);
            if (null != collectBizItemMap) {
                collectBizItemMap.put(bizItem.getLong("id"), bizItem);
            }
        }
        return bizItemIsRecurMap;
    }

    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet) {
        return getBizItemMap(bizItemSet, null);
    }

    // ---- from BizDataServiceHelper.10 ----


    public Map<String, Object> validateDataValue(List<Map<String, Object>> params,
                                                 Map<Long, DynamicObject> bizItemPropMap) {
        // Checks each value against its item; items must be audited and enabled, otherwise the
        // record fails with 1021. Per-record results carry status 1 or 0 as an int, which
        // fetchErrorCode casts directly. success is TRUE whenever the method returns.
        log.info("validateDataValue params is :{}", String.valueOf(JSON.toJSON(params)));
        // 批量查询业务项
        Set<Long> bizItemIdSet = new HashSet<>(16);
        Set<Long> usedCurrencySet = new HashSet<>(16);
        for (Map<String, Object> param : params) {
            // 业务项id
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            bizItemIdSet.add(bizItemId);
            // 币别id
            Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
            usedCurrencySet.add(usedCurrencyId);
        }
        // 业务项
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String selectField = "id, datatype,datatype.id, datalength, minvalue, "
                + "isminvalnull, maxvalue, ismaxvalnull, earliestdate, lastdate, scalelimit, "
                + "currency,bizitempropentry.bizitemprop";
        QFilter filter = new QFilter("id", "in", bizItemIdSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and(BizDataHelper.getClassificationFilter());
        DynamicObject[] bizItemColl = helper.query(selectField, new QFilter[]{filter});
        Map<Long, DynamicObject> bizItemMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItemObj : bizItemColl) {
            bizItemMap.put(bizItemObj.getLong("id"), bizItemObj);
        }
        // 币别
        helper.setEntityName("bd_currency");
        // Currency precision is loaded for every currency used in the batch.
        // checkCurrencyPrecision skips the check when a currency is not found.
        String selectFields = "id,amtprecision";
        DynamicObject[] currencyColl = helper.queryOriginalArray(selectFields, new QFilter[]{new QFilter(
                "id", "in", usedCurrencySet)});
        Map<Long, DynamicObject> useCurrencyMap = new HashMap<>(currencyColl.length);
        for (DynamicObject currency : currencyColl) {
            useCurrencyMap.put(currency.getLong("id"), currency);
        }
        List<Map<String, Object>> resultList = new ArrayList<>(params.size());
        Map<String, Object> resultMap = null;
        // 校验逻辑
        for (Map<String, Object> param : params) {
            String bizDataCode = MapUtils.getString(param, "bizdatacode");
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            resultMap = new HashMap<>(4);
            resultMap.put("bizdatacode", bizDataCode);
            resultMap.put("bizitemid", bizItemId);
            // 1 校验成功 0 校验失败
            resultMap.put("status", 1);
            resultMap.put("errorcode", null);
            // 业务项
            DynamicObject bizItemObj = bizItemMap.get(bizItemId);
            if (SWCObjectUtils.isEmpty(bizItemObj)) {
                resultMap.put("status", 0);
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
                resultList.add(resultMap);
                continue;
            }
            long dataTypeId = bizItemObj.getLong("datatype.id");
            // 业务项数据值
            String value = MapUtils.getString(param, "value");
            // 校验结果
            String errorCode = null;
            String errorMsg = null;
            List<Map<String, Object>> propErrorInfo = null;
            // 校验结果
            boolean checkResult = true;
            resultMap = new HashMap<>(4);
            resultMap.put("bizdatacode", bizDataCode);
            resultMap.put("bizitemid", bizItemId);
            // 1 校验成功 0 校验失败
            resultMap.put("status", 1);
            resultMap.put("errorcode", null);
            /** 是否需要解密 **/
            String dataValue = value;
            if (null != param.get("isencrypted")
                    && MapUtils.getBoolean(param, "isencrypted")) {
                // 需要解密则进行解密
                try {
                    // A value flagged isencrypted that cannot be decoded fails with 1091 before
                    // any type check.
                    dataValue = Encrypters.decode(value);
                } catch (Exception e) {
                    // 业务数据值为非密文
                    resultMap.put("status", 0);
                    resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                    resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                    resultList.add(resultMap);
                    continue;
                }
            }
            /** 文本型 **/
            if (dataTypeId == 1030L) {
                // Text values must come without a currency (1088) and be no longer than datalength
                // (1090).
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }
                if (checkResult) {
                    // 获取长度限制
                    int dataLength = bizItemObj.getInt("datalength");
                    // 判断业务项数据值长度是否超过长度限制
                    if (dataValue.length() > dataLength) {
                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1090.getCode();
                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1090.getDesc();
                        checkResult = false;
                    }
                }
            } else if (dataTypeId == 1010L) {
                /** 数字型 **/
                Long currencyId = MapUtils.getLong(param, "currencyid");
                // Number values must come without a currency (1088), parse as BigDecimal (1091),
                // have no more decimals than scalelimit (1096), and lie within the item's bounds
                // (1092).
                if (currencyId != null) {
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }
                if (checkResult) {
                    BigDecimal decimalValue = null;
                    boolean flag = true;
                    try {
                        decimalValue = new BigDecimal(dataValue);
                    } catch (Exception e) {
                        flag = false;
                    } finally {
                        // 判断业务项值是否是数字
                        if (flag) {
                            checkResult = checkNumScaleLimit(bizItemObj, dataValue);
                            if (checkResult) {
                                // 校验大小边界
                                checkResult = checkMaxAndMinValue(bizItemObj, decimalValue);
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1092.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1092.getDesc();
                                }
                            } else {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1096.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1096.getDesc();
                            }
                        } else {
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                            checkResult = false;
                        }
                    }
                }
            } else if (dataTypeId == 1050L) {
                /** 日期型 **/
                Long currencyId = MapUtils.getLong(param, "currencyid");
                // Date values must come without a currency (1088), pass validDateEffecitive and
                // parse as "yyyy-MM-dd" (1091), and lie within the item's date range (1093).
                if (currencyId != null) {
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }
                if (checkResult) {
                    Date dateValue = null;
                    boolean flag = true;
                    try {
                        if (!SWCDateTimeUtils.validDateEffecitive(dataValue)) {
                            flag = false;
                        } else {
                            dateValue = SWCDateTimeUtils.parseDate(dataValue, "yyyy-MM-dd");
                        }
                    } catch (ParseException e) {
                        // 判断业务数据日期格式是否正确
                        flag = false;
                    } finally {
                        if (!flag) {
                            checkResult = false;
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                        } else {
                            // 校验日期边界
                            checkResult = checkDateEarlistAndLastValue(bizItemObj, dateValue);
                            if (!checkResult) {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1093.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1093.getDesc();
                            }
                        }
                    }
                }
            } else if (dataTypeId == 1020L) {
                /** 货币型 **/
                BigDecimal decimalValue = null;
                // Currency values must parse (1091), carry a currencyid (1094), use a currency the
                // item lists when it lists any (1095), and have no more decimals than that
                // currency's amtprecision (1097).
                boolean flag = true;
                try {
                    decimalValue = new BigDecimal(dataValue);
                } catch (Exception e) {
                    // 判断业务数据值是否是数字
                    flag = false;
                } finally {
                    if (flag) {
                        // 校验币别是否必填
                        Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
                        checkResult = checkCurrencyMustInput(usedCurrencyId);
                        if (!checkResult) {
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1094.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1094.getDesc();
                        } else {
                            // The item's currency entries hold the currency under fbasedataid, and
                            // the map is keyed by that currency's id.
                            DynamicObjectCollection currencys = bizItemObj.getDynamicObjectCollection("currency");
                            Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
                            for (DynamicObject currencyObj : currencys) {
                                currencyMap.put(currencyObj.getDynamicObject("fbasedataid")
                                        .getLong("id"), currencyObj);
                            }
                            // 校验币别是否在业务项范围
                            checkResult = checkCurrencyRange(usedCurrencyId, currencyMap);
                            if (!checkResult) {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1095.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1095.getDesc();
                            } else {
                                // 校验币别精度
                                checkResult = checkCurrencyPrecision(dataValue, checkResult, usedCurrencyId, useCurrencyMap);
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1097.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1097.getDesc();
                                }
                            }
                        }
                    } else {
                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                        checkResult = false;
                    }
                }
            }
            // Property checks run only when the value itself passed, so a record reports at most
            // one failure code.
            if (checkResult) {
                // 校验属性
                List<Map<String, Object>> propDataList = (List<Map<String, Object>>) param.get("propdatalist");
                if (propDataList != null && propDataList.size() > 0) {
                    Map<String, Object> retMap = checkPropDataValue(propDataList, bizItemObj, bizItemPropMap);
                    checkResult = (Boolean) retMap.get("checkResult");
                    if (!checkResult) {
                        errorCode = (String) retMap.get("errorCode");
                        errorMsg = (String) retMap.get("errorMsg");
                        propErrorInfo = (List<Map<String, Object>>) retMap.get("propErrorInfo");
                    }
                }
            }
            if (!checkResult) {
                resultMap.put("status", 0);
                resultMap.put("errorcode", errorCode);
                resultMap.put("errormsg", errorMsg);
                if (propErrorInfo != null && propErrorInfo.size() > 0) {
                    resultMap.put("propErrorInfo", propErrorInfo);
                }
            }
            resultList.add(resultMap);
        }

        Map<String, Object> result = new HashMap<>(3);
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        result.put("result", resultList);
        log.info("validateDataValue result is :{}", String.valueOf(JSON.toJSON(result)));
        return result;
    }



    // ---- from BizDataServiceHelper.11 ----

    /**
     * 校验业务数据属性数据
     *
     * @param propDataList  属性数据明细
     * @param bizItemObj    业务项目
     * @param bizItemPropMap 业务项目包含的业务项目属性
     * @return 校验结果
     */
    private Map<String, Object> checkPropDataValue(List<Map<String, Object>> propDataList, DynamicObject bizItemObj, Map<Long, DynamicObject> bizItemPropMap){
        // Returns checkResult TRUE at once when the item has no property entries. Otherwise it
        // runs three passes and stops after the first pass that finds errors: unknown or foreign
        // properties (1102), properties given twice (1098), then type checks on each value (1098).
        // Each error entry names the property.
        Map<String, Object> retMap = new HashMap<>(2);
        retMap.put("checkResult", Boolean.TRUE);
        DynamicObjectCollection entryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
        if(entryColl == null || entryColl.size() == 0){
            return retMap;
        }
        // 校验明细属性是否都包含在业务项目下
        Set<Long> entryPoroIdSet = new HashSet<>(entryColl.size());
        for(DynamicObject entryObj : entryColl){
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if(SWCObjectUtils.isEmpty(bizItemPropObj)){
                continue;
            }
            entryPoroIdSet.add(bizItemPropObj.getLong("id"));
        }
        List<Map<String, Object>> propErrorList = new ArrayList<>(propDataList.size());
        // 校验的入参属性是否存在
        for(Map<String, Object> propDataMap : propDataList){
            Long bizitempropid = (Long)propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
            // A property missing from bizItemPropMap, because it does not exist or is not enabled
            // and audited, is reported with its id only.
            if(SWCObjectUtils.isEmpty(bizItemPropObj)){
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorList.add(propErrorMap);
                continue;
            }
            // A known property that is not one of this item's properties.
            if(!entryPoroIdSet.contains(bizitempropid)){
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                propErrorList.add(propErrorMap);
            }
        }
        if(propErrorList.size() > 0){
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1102.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1102.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }
        // 校验入参属性只能包含一次
        Set<Long> bizItemPropIdSet = new HashSet<>(propDataList.size());
        for(Map<String, Object> propDataMap : propDataList){
            Long bizitempropid = (Long)propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
            // The first occurrence passes; each later occurrence of the same id becomes an error
            // entry with 1085.
            if(bizItemPropIdSet.contains(bizitempropid)){
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1085.getCode());
                propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1085.getDesc());
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                propErrorList.add(propErrorMap);
            }else{
                bizItemPropIdSet.add(bizitempropid);
            }
        }
        if(propErrorList.size() > 0){
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1098.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }
        for(Map<String, Object> propDataMap : propDataList){
            Long bizitempropid = (Long)propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
            // Value rules follow the property's own data type and limits, using the same helpers
            // as item values. Other types are not checked.
            long dataTypeId = bizItemPropObj.getLong("datatype.id");//属性数据类型，字符、日期、数值
            String propValue = MapUtils.getString(propDataMap, "propvalue");
            if(dataTypeId == 1030L) {
                // 校验字符串长度
                int dataLength = bizItemPropObj.getInt("datalength");
                if(propValue.length() > dataLength){
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1090.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1090.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                }
            }else if(dataTypeId == 1050L) {
                // 校验日期格式
                Date dateValue = null;
                boolean flag = true;
                try {
                    if(!SWCDateTimeUtils.validDateEffecitive(propValue)){
                        flag = false;
                    }else{
                        dateValue = SWCDateTimeUtils.parseDate(propValue, "yyyy-MM-dd");
                    }
                }catch (ParseException e){
                    flag = false;
                }finally {
                    if(!flag){
                        Map<String, Object> propErrorMap = new HashMap<>(16);
                        propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                        propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                        propErrorMap.put("bizitempropid", bizitempropid);
                        propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                        propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                        propErrorList.add(propErrorMap);
                    }else{
                        // 校验范围值
                        boolean checkResult = checkDateEarlistAndLastValue(bizItemPropObj, dateValue);
                        if(!checkResult){
                            Map<String, Object> propErrorMap = new HashMap<>(16);
                            propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1093.getCode());
                            propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1093.getDesc());
                            propErrorMap.put("bizitempropid", bizitempropid);
                            propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                            propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                            propErrorList.add(propErrorMap);
                        }
                    }
                }
            }else if(dataTypeId == 1010L){
                // 校验数值格式
                BigDecimal decimalValue = null;
                boolean flag = true;
                try {
                    decimalValue = new BigDecimal(propValue);
                }catch (Exception e){
                    flag = false;
                }finally {
                    if(flag){
                        // 校验精度，首先检查小数位
                        boolean checkResult = checkNumScaleLimit(bizItemPropObj, propValue);
                        if(checkResult) {
                            // 校验范围值
                            checkResult = checkMaxAndMinValue(bizItemPropObj, decimalValue);
                            if(!checkResult){
                                Map<String, Object> propErrorMap = new HashMap<>(16);
                                propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1092.getCode());
                                propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1092.getDesc());
                                propErrorMap.put("bizitempropid", bizitempropid);
                                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                                propErrorList.add(propErrorMap);
                            }
                        }else{
                            Map<String, Object> propErrorMap = new HashMap<>(16);
                            propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1096.getCode());
                            propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1096.getDesc());
                            propErrorMap.put("bizitempropid", bizitempropid);
                            propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                            propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                            propErrorList.add(propErrorMap);
                        }
                    }else{
                        Map<String, Object> propErrorMap = new HashMap<>(16);
                        propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                        propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                        propErrorMap.put("bizitempropid", bizitempropid);
                        propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                        propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                        propErrorList.add(propErrorMap);
                    }
                }
            }
        }
        if(propErrorList.size() > 0){
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1098.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }
        return retMap;
    }

    /**
     * 币别精度判断
     * @param value 本位币值
     * @param checkResult 校验结果
     * @param usedCurrencyId 使用币别对应id
     * @param useCurrencyMap 使用币别范围Map
     * @return 校验结果
     */
    private boolean checkCurrencyPrecision(String value, boolean checkResult, Long usedCurrencyId, Map<Long, DynamicObject> useCurrencyMap) {
        // 默认精度
        int amtPrecision = 10;
        // The precision starts at 10 but is replaced by the currency's amtprecision. When the
        // currency is not found, the incoming checkResult is returned unchanged. "12.345" has 3
        // decimals and fails against a precision of 2.
        DynamicObject useCurrency = useCurrencyMap.get(usedCurrencyId);
        if(SWCObjectUtils.isEmpty(useCurrency)) {
            return checkResult;
        }
        amtPrecision = useCurrency.getInt("amtprecision");
        // 数值小数位数判断
        int indexOf = value.indexOf('.');
        int precision = 0;
        if(indexOf > 0){
            precision = value.substring(indexOf+1, value.length()).length();
        }
        if(amtPrecision < precision){
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 币别范围校验
     *
     * @param usedCurrencyId 指定的币别
     * @param currencyMap    已经配置的币别范围Map
     * @return 校验结果
     */
    private boolean checkCurrencyRange(Long usedCurrencyId, Map<Long, DynamicObject> currencyMap) {
        // An item with no configured currencies accepts any currency.
        boolean checkResult = true;
        if (currencyMap.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrencyId);
            if (!isMatch) {
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * 币别必填校验
     * @param usedCurrencyId 指定的币别
     * @return 校验结果
     */
    private boolean checkCurrencyMustInput(Long usedCurrencyId){
        // Only a missing currency id fails here; whether the id exists is not checked.
        boolean checkResult = true;
        if(SWCObjectUtils.isEmpty(usedCurrencyId)){
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 校验日期是否在最早日期与最晚日期范围内
     * @param dateValue  指定的日期
     * @param bizItemObj 业务项目
     * @return 校验结果
     */
    private boolean checkDateEarlistAndLastValue(DynamicObject bizItemObj, Date dateValue) {
        // Both bounds are inclusive and a null bound is open. With earliest day 1 and last day 31,
        // day 31 passes and day 32 fails.
        boolean checkResult;
        Date earliestDate = bizItemObj.getDate("earliestdate");
        Date lastDate = bizItemObj.getDate("lastdate");
        if(earliestDate == null && lastDate == null){
            checkResult = true;
        }else{
            if(earliestDate == null){
                checkResult = !lastDate.before(dateValue);
            }else if(lastDate == null){
                checkResult = !earliestDate.after(dateValue);
            }else{
                checkResult = !lastDate.before(dateValue) && !earliestDate.after(dateValue);
            }
        }
        return checkResult;
    }

    /**
     * 最大最小值校验
     *
     * @param bizItemObj   业务项目对象
     * @param decimalValue 业务项目属性值
     * @return 数值是否在设置的范围内
     */
    private boolean checkMaxAndMinValue(DynamicObject bizItemObj, BigDecimal decimalValue) {
        // The isminvalnull and ismaxvalnull flags, not the stored values, decide whether a bound
        // applies. Bounds are inclusive: with 0 and 100, the value 100 passes and 100.01 fails.
        boolean checkResult;
        BigDecimal minValue = bizItemObj.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItemObj.getBigDecimal("maxvalue");
        Boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");
        if(isMinValNull && isMaxValNull){
            checkResult = true;
        }else{
            if(isMinValNull){
                checkResult = maxValue.compareTo(decimalValue) >= 0;
            }else if(isMaxValNull){
                checkResult = minValue.compareTo(decimalValue) <= 0;
            }else{
                checkResult = minValue.compareTo(decimalValue) <= 0 && maxValue.compareTo(decimalValue) >= 0;
            }
        }
        return checkResult;
    }

    /**
     * 判断小数点位数是否不超过设置的小数位数
     *
     * @param bizItemObj     业务项目对象
     * @param value          业务项目属性值
     * @return 数值小数位数结果
     */
    private boolean checkNumScaleLimit(DynamicObject bizItemObj, String value) {
        // Counts the characters after the first '.', trailing zeros included, and allows up to
        // scalelimit, or 10 when it is empty. With scalelimit 2, "3.14" and "3" pass, but "3.140"
        // fails.
        boolean checkResult = true;
        int indexOf = value.indexOf('.');
        int precision = 0;
        if(indexOf > 0){
            precision = value.substring(indexOf+1, value.length()).length();
        }
        // 精度
        String scaleLimit = bizItemObj.getString("scalelimit");
        // 默认精度
        int scale = 10;
        if(!SWCStringUtils.isEmpty(scaleLimit)){
            scale = Integer.parseInt(scaleLimit);
        }
        if(scale < precision){
            checkResult = false;
        }
        return checkResult;
    }


    // ---- from BizDataServiceHelper.12 ----

	
	private Map<String, String> fetchErrorCode(Map<String, Object> validateResult, Map<String, Object> propErrorMap,
			Map<String, String> errorMsgMap) {

		// Keeps only failures. The first errorcode and errormsg per code are kept; for property
		// details, a later entry with the same code replaces an earlier one.
		List<Map<String, Object>> result = (List<Map<String, Object>>) validateResult.get("result");
		Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(result.size());
		for (Map<String, Object> oneData : result) {
			int status = (int) oneData.get("status");
			if (status == 0) {
				String bizDataCode = (String) oneData.get("bizdatacode");
				String errorCode = (String) oneData.get("errorcode");
				resultMap.putIfAbsent(bizDataCode, errorCode);
				errorMsgMap.putIfAbsent(bizDataCode, (String) oneData.get("errormsg"));

				List<Map<String, Object>> propErrorInfo = (List<Map<String, Object>>) oneData.get("propErrorInfo");
				if (propErrorInfo != null && propErrorInfo.size() > 0) {
					propErrorMap.put(bizDataCode, propErrorInfo);
				}
			}
		}
		return resultMap;
	}
	
	/**
	 * 校验薪资档案是否存在未使用的已审核非经常性业务数据
	 */
	public Map<String, Object> validateBizDataNotUse(Map<String, Object> param) {
		//未使用验证
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		// A salary file has unused data when some audited non-recurring row with zero usage starts
		// on or before the given bsled. The item names of all such rows are joined with the
		// localized separator into notUseBizData, and the caller's own map is returned with the
		// flags added.
		QFilter fileIdFilter = new QFilter("salaryfile.id", QCP.equals, param.get("fileId"));
		QFilter bsedFilter = new QFilter("bsed", QCP.less_equals, param.get("bsled"));
		QFilter notUseFilter = new QFilter("usagecount", QCP.equals, 0);
		QFilter statusFilter = new QFilter("auditstatus", QCP.equals, "C");
		
		DynamicObject[] bizDys = helper.query("bizitem.name", new QFilter[] { fileIdFilter, bsedFilter, notUseFilter, statusFilter });
		
		if (bizDys == null || bizDys.length == 0) {
			param.put("isHasNotUseBizData", Boolean.FALSE);
		} else {

			String intervalMsg = ResManager.loadKDString("，", "BizDataServiceHelper_13", "swc-hsas-business",
					new Object[0]);
			StringBuilder sb = new StringBuilder();
			for (DynamicObject biz : bizDys) {
				if (sb.length() >= 1) {
					sb.append(intervalMsg);
				}
				sb.append(biz.getString("bizitem.name"));
			}
			param.put("notUseBizData", sb.toString());
			param.put("isHasNotUseBizData", Boolean.TRUE);
		}
		return param;
	}

	/**
	 * 查询业务数据实体中的数据对象
	 */
	private DynamicObject[] getBizDataRecordColl(List<String> bizDataCodes, String opsystem) {
		// Data records are matched by code and opsystem, the same way as the data rows.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
		QFilter filter = new QFilter("identifynumber", QCP.in, bizDataCodes);
		filter.and("opsystem", QCP.equals, opsystem);

		return helper.query("id, identifynumber, usagecount, auditstatus, bsed, opsystem, salaryfile, opreason, updatetimes", new QFilter[] { filter });
	}

	public Map<Long, DynamicObject> getBizItemProp(List<Map<String, Object>> dataList) {
		// Gathers the property ids of every record and loads only enabled, audited properties. An
		// empty map is returned when no ids are given or none qualify.
		Set<Long> bizItemPropIdSet = new HashSet<>(16);
		for (Map<String, Object> dataMap : dataList) {
			List<Map<String, Object>> propDataList = (List<Map<String, Object>>) dataMap.get("propdatalist");
			if (propDataList == null || propDataList.size() == 0) {
				continue;
			}
			for (Map<String, Object> propDataMap : propDataList) {
				Long propId = MapUtils.getLong(propDataMap, "bizitempropid");
				if (propId != null) {
					bizItemPropIdSet.add(propId);
				}
			}
		}
		if (bizItemPropIdSet.size() == 0) {
			return new HashMap<>(16);
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
		String field = "id,name,number,datatype.id,datatype.storagetype,datalength,scalelimit,isminvalnull,minvalue,ismaxvalnull,maxvalue,earliestdate,lastdate";
		QFilter filter = new QFilter("id", QCP.in, bizItemPropIdSet);
		filter.and("enable", QCP.equals, "1"); //已启用
		filter.and("status", QCP.equals, "C");//已审核
		DynamicObjectCollection propColl = helper.queryOriginalCollection(field, new QFilter[] { filter });
		if (propColl == null || propColl.size() == 0) {
			return new HashMap<>(16);
		}
		Map<Long, DynamicObject> retMap = new HashMap<>(propColl.size());
		for (DynamicObject propObj : propColl) {
			retMap.put(propObj.getLong("id"), propObj);
		}
		return retMap;
	}

	public List<Map<String, Object>> getBizItemInfoByNumbers(String bizItemNumbers) {
		// Numbers are split on commas without trimming. Numbers not found are simply absent from
		// the list.
		String[] bizItemNumberArray = bizItemNumbers.split(",");

		List<Map<String, Object>> retBizItemImfoList = new ArrayList<>(bizItemNumberArray.length);
		batchGetBizItemInfo(Arrays.asList(bizItemNumberArray), retBizItemImfoList);
		return retBizItemImfoList;
	}

	private void batchGetBizItemInfo(List<String> bizItemNumberList, List<Map<String, Object>> retBizItemImfoList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		String field = "id,number,name,createorg.id,createorg.number,createorg.name,ctrlstrategy,areatype,country.id,country.number,country.name,bizitemcategory.id,bizitemcategory.number,bizitemcategory.name,datatype.id,datatype.number,datatype.name,cycle,bizitempropentry,bizitempropentry.bizitemprop,bizitempropentry.bizitemprop.id,bizitempropentry.bizitemprop.number,bizitempropentry.bizitemprop.name,issalarystd,multipleinput,maxinputtime,datalength,scalelimit,minvalue,maxvalue,earliestdate,lastdate,currency.fbasedataid.id,currency.fbasedataid.number,currency.fbasedataid.name,consumemethod,oneoffconsume,islistgenerate,status,enable";
		QFilter filter = new QFilter("number", QCP.in, bizItemNumberList);
		DynamicObject[] queryBizItemInfos = helper.query(field, new QFilter[] { filter });
		if (queryBizItemInfos == null || queryBizItemInfos.length == 0) {
			return;
		}
		for (DynamicObject bizItemObj : queryBizItemInfos) {
			Map<String, Object> bizItemMap = new HashMap<>(30);
			bizItemMap.put("bizitemid", bizItemObj.getLong("id"));
			bizItemMap.put("bizitemnumber", bizItemObj.getString("number"));
			bizItemMap.put("bizitemname", bizItemObj.getString("name"));
			bizItemMap.put("createorgid", bizItemObj.getLong("createorg.id"));
			bizItemMap.put("createorgnumber", bizItemObj.getString("createorg.number"));
			bizItemMap.put("createorgname", bizItemObj.getString("createorg.name"));
			bizItemMap.put("ctrlstrategy", bizItemObj.getString("ctrlstrategy"));
			bizItemMap.put("areatype", bizItemObj.getString("areatype"));
			bizItemMap.put("countryid", bizItemObj.getLong("country.id"));
			bizItemMap.put("countrynumber", bizItemObj.getString("country.number"));
			bizItemMap.put("countryname", bizItemObj.getString("country.name"));
			bizItemMap.put("bizitemcategoryid", bizItemObj.getLong("bizitemcategory.id"));
			bizItemMap.put("bizitemcategorynumber", bizItemObj.getString("bizitemcategory.number"));
			bizItemMap.put("bizitemcategoryname", bizItemObj.getString("bizitemcategory.name"));
			bizItemMap.put("datatypeid", bizItemObj.getLong("datatype.id"));
			bizItemMap.put("datatypenumber", bizItemObj.getString("datatype.number"));
			bizItemMap.put("datatypename", bizItemObj.getString("datatype.name"));
			// Any cycle other than "0", including an empty value, is reported as recurring.
			String cycle = bizItemObj.getString("cycle");
			if (SWCStringUtils.equals(cycle, "0")) {
				bizItemMap.put("cycle", false);
			} else {
				bizItemMap.put("cycle", true);
			}
			bizItemMap.put("issalarystd", bizItemObj.getString("issalarystd"));
			bizItemMap.put("multipleinput", bizItemObj.getString("multipleinput"));
			bizItemMap.put("maxinputtime", bizItemObj.getInt("maxinputtime"));
			bizItemMap.put("datalength", bizItemObj.getInt("datalength"));
			// Bounds are reported only when scalelimit is set, rounded half-up to that scale: min
			// 0.125 with scalelimit 2 becomes 0.13.
			String scalelimit = bizItemObj.getString("scalelimit");
			if (SWCStringUtils.isNotEmpty(scalelimit)) {
				int scale = Integer.parseInt(scalelimit);
				Object minValObj = bizItemObj.get("minvalue");
				if (minValObj != null) {
					BigDecimal minVal = (BigDecimal) minValObj;
					bizItemMap.put("inputminval", minVal.setScale(scale, BigDecimal.ROUND_HALF_UP));
				}
				Object maxValObj = bizItemObj.get("maxvalue");
				if (maxValObj != null) {
					BigDecimal maxVal = (BigDecimal) maxValObj;
					bizItemMap.put("inputmaxval", maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP));
				}
			}
			Date earliestdate = bizItemObj.getDate("earliestdate");
			if (earliestdate != null) {
				bizItemMap.put("earliestdate", SWCDateTimeUtils.format(earliestdate, "yyyy-MM-dd"));
			}
			Date lastdate = bizItemObj.getDate("lastdate");
			if (lastdate != null) {
				bizItemMap.put("lastdate", SWCDateTimeUtils.format(lastdate, "yyyy-MM-dd"));
			}
			bizItemMap.put("consumemethod", bizItemObj.getString("consumemethod"));
			bizItemMap.put("oneoffconsume", bizItemObj.getString("oneoffconsume"));
			bizItemMap.put("islistgenerate", bizItemObj.getString("islistgenerate"));
			bizItemMap.put("status", bizItemObj.getString("status"));
			bizItemMap.put("enable", bizItemObj.getString("enable"));

			DynamicObjectCollection currencyColl = bizItemObj.getDynamicObjectCollection("currency");
			if (currencyColl != null && currencyColl.size() > 0) {
				List<Map<String, Object>> currencyList = new ArrayList<>(currencyColl.size());
				for (DynamicObject currencyObj : currencyColl) {
					Map<String, Object> currencyMap = new HashMap<>(5);
					currencyMap.put("currencyid", currencyObj.getLong("fbasedataid.id"));
					currencyMap.put("currencynumber", currencyObj.getString("fbasedataid.number"));
					currencyMap.put("currencyname", currencyObj.getString("fbasedataid.name"));
					currencyList.add(currencyMap);
				}
				bizItemMap.put("currencylist", currencyList);
			}
			// Property entries without a property object are skipped.
			DynamicObjectCollection propEntryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
			if (propEntryColl != null && propEntryColl.size() > 0) {
				List<Map<String, Object>> propList = new ArrayList<>(propEntryColl.size());
				for (DynamicObject propEntryObj : propEntryColl) {
					DynamicObject bizItemPropObj = propEntryObj.getDynamicObject("bizitemprop");
					if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
						continue;
					}
					Map<String, Object> propMap = new HashMap<>(5);
					propMap.put("bizitempropid", bizItemPropObj.getLong("id"));
					propMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
					propMap.put("bizitempropname", bizItemPropObj.getString("name"));
					propList.add(propMap);
				}
				bizItemMap.put("bizitemproplist", propList);
			}
			retBizItemImfoList.add(bizItemMap);
		}

	}

	public Map<String, Long> buildBaseDataIdAndNumberRelation(String entityName, List<String> numberList,
			List<QFilter> filterList) {
		// Maps number to id for records that match any number in the list and all the extra
		// filters. When two records share a number, the later one wins.
		SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
		String field = "id,number";
		List<QFilter> queryList = new ArrayList<>(10);
		QFilter filter = new QFilter("number", QCP.in, numberList);
		queryList.add(filter);
		if (filterList != null && filterList.size() > 0) {
			queryList.addAll(filterList);
		}
		Map<String, Long> retMap = new HashMap<>(16);
		QFilter[] filters = new QFilter[queryList.size()];
		queryList.toArray(filters);
		DynamicObjectCollection dataColl = helper.queryOriginalCollection(field, filters);
		if (dataColl == null || dataColl.size() == 0) {
			return retMap;
		}
		for (DynamicObject dataObj : dataColl) {
			Long id = dataObj.getLong("id");
			String number = dataObj.getString("number");
			retMap.put(number, id);
		}
		return retMap;
	}

	public Set<Long> buildSalaryFileIdAndNumberRelation(String entityName, String number,
			List<QFilter> otherFilterList) {
		// The number, every extra filter and the current-version flag are ANDed into one filter,
		// and the ids of all matches are returned.
		SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
		String field = "id,number";
		List<QFilter> queryList = new ArrayList<>(10);
		QFilter filter = new QFilter("number", QCP.equals, number);
		if (otherFilterList != null && otherFilterList.size() > 0) {
			for (QFilter qFilter : otherFilterList) {
				filter.and(qFilter);
			}
		}
		//当前版本字段标识
		filter.and("iscurrentversion", QCP.equals, "1");

		queryList.add(filter);
		Set<Long> retSet = new HashSet<>(16);
		QFilter[] filters = new QFilter[queryList.size()];
		queryList.toArray(filters);
		DynamicObjectCollection dataColl = helper.queryOriginalCollection(field, filters);
		if (dataColl == null || dataColl.size() == 0) {
			return retSet;
		}
		for (DynamicObject dataObj : dataColl) {
			Long id = dataObj.getLong("id");
			retSet.add(id);
		}
		return retSet;
	}
	/**
	 * 根据组织id和国家id获取已启用的薪酬福利核算组及币种列表
	 */
	public List<Map<String, Object>> getPayRollGroupsInfo(Long orgId, Long countryId) {
		// Only audited, enabled, current-version groups are returned, ordered by index. A null or
		// zero orgId or countryId adds no filter. No match returns null, not an empty list.
		log.info("getPayRollGroupsInfo orgId is {}, countryId is {}", orgId, countryId);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
		String field = "boid,org.id,org.number,org.name,country.id,country.number,country.name,currency.id,currency.number,currency.name";
		QFilter filter = new QFilter("status", QCP.equals, "C");//只能查询已审核状态的薪酬福利核算组
		//查询启用
		filter.and(new QFilter("enable", QCP.equals, "1"));
		//当前版本字段标识
		filter.and("iscurrentversion", QCP.equals, "1");
		if (orgId != null && orgId != 0L) {
			filter.and("org.id", QCP.equals, orgId);
		}
		if (countryId != null && countryId != 0L) {
			filter.and("country.id", QCP.equals, countryId);
		}
		log.info("getPayRollGroupsInfo filter is:{}", filter.toString());
		DynamicObjectCollection dataColl = helper.queryOriginalCollection(field, new QFilter[] { filter },  "index asc");
		if (dataColl == null || dataColl.size() == 0) {
			return null;
		}
		List<Map<String, Object>> retList = new ArrayList<>(dataColl.size());
		for (DynamicObject dataObj : dataColl) {
			Map<String, Object> retMap = new HashMap<>(16);
			retMap.put("boid", dataObj.getLong("boid"));
			retMap.put("orgid", dataObj.getLong("org.id"));
			retMap.put("orgnumber", dataObj.getString("org.number"));
			retMap.put("orgname", dataObj.getString("org.name"));
			retMap.put("countryid", dataObj.getLong("country.id"));
			retMap.put("countrynumber", dataObj.getString("country.number"));
			retMap.put("countryname", dataObj.getString("country.name"));
			retMap.put("currencyid", dataObj.getLong("currency.id"));
			retMap.put("currencynumber", dataObj.getString("currency.number"));
			retMap.put("currencyname", dataObj.getString("currency.name"));
			retList.add(retMap);
		}

		return retList;
	}

	public Map<Long, Long> getEmployeeIdByDepempIds(Set<Long> depempIds) {
		// Maps each found depemp id to its employee id; ids that are not found are absent.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_depemp");
		QFilter filter = new QFilter("id", QCP.in, depempIds);
		DynamicObject[] datas = helper.query("id,employee.id", new QFilter[] { filter });
		Map<Long, Long> retMap = new HashMap<>(16);
		if (datas == null || datas.length == 0) {
			return retMap;
		}
		for (DynamicObject dataObj : datas) {
			retMap.put(dataObj.getLong("id"), dataObj.getLong("employee.id"));
		}
		return retMap;
	}
	
	/**
	 * Records are read newest first by createtime, so the first one kept per code is its latest.
	 * Abandoned records are excluded, and so are other types when opType is given.
	 */
	private Map<String, DynamicObject> getLatestBsledRecord(Set<String> relatedBizDataCodes, String opType) {
		// 查询关联的业务数据的最新生效截止日变更记录
		Map<String, DynamicObject> latestRelatedDataMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(relatedBizDataCodes)) {
			return latestRelatedDataMap;
		}

		SWCDataServiceHelper bsledHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");

		QFilter filter = new QFilter("bizdatacode", QCP.in, relatedBizDataCodes);
		if (SWCStringUtils.isNotEmpty(opType)) {
			filter.and("optype", QCP.equals, opType);
		}
		filter.and("isabandon", QCP.not_equals, "1"); // 不是废弃的

		String orderBy = "createtime desc";
		String queryField = "bizdatacode,opbizdatacode,beforebsled,afterbsled,optype,isabandon";
		DynamicObject[] bsledRecordDatas = bsledHelper.query(queryField, new QFilter[] { filter }, orderBy);
		if (SWCArrayUtils.isEmpty(bsledRecordDatas)) {
			return latestRelatedDataMap;
		}

		for (DynamicObject record : bsledRecordDatas) {
			String bizDataCode = record.getString("bizdatacode");
			if (!latestRelatedDataMap.containsKey(bizDataCode)) {
				latestRelatedDataMap.put(bizDataCode, record);
			}
		}

		return latestRelatedDataMap;
	}
	
	
	/**
	 * 根据人员id和薪酬福利核算组id获取薪资档案id
	 */
	public Map<String, Object> getSalaryFileIdByPayRollGrpId(Map<String, Object> params) {
		// The reply uses the key sueecss with "1" or "0". A missing person list fails with 1160
		// and a missing group with 1161.
		Map<String, Object> responseMap = new HashMap<>(16);
		responseMap.put("sueecss", "1");
		List<Long> personIdList = (List<Long>) params.get("personIdList");
		if (personIdList == null || personIdList.size() == 0) {
			responseMap.put("sueecss", "0");
			responseMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1160.getCode());
			responseMap.put("message", BizDataFailStatusEnum.FAILSTATUS_1160.getDesc());
			return responseMap;
		}
		Long payRollGroupId = (Long) params.get("payRollGroupId");
		if (payRollGroupId == null) {
			responseMap.put("sueecss", "0");
			responseMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1161.getCode());
			responseMap.put("message", BizDataFailStatusEnum.FAILSTATUS_1161.getDesc());
			return responseMap;
		}
		BizDataHelper bizDataHelper = new BizDataHelper();
		responseMap.put("data", bizDataHelper.getSalaryFileIdByPayRollGrpId(new HashSet<Long>(personIdList), payRollGroupId));
		return responseMap;
	}
}
