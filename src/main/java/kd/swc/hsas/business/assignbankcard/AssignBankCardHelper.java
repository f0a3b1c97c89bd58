/*
 * Prepares and saves bank card assignment for pay-detail rows. findDetailAbleToAssign loads the
 * details still eligible, and the set...ForBatchDTO passes then fill each AssignBankCardDTO across
 * the whole batch. Order matters, because later passes read earlier results: the pay setting and
 * entry id come before the sequence, and the salary file comes before available cards and person
 * range. setBankCardForBatchDetail copies the chosen card and bank onto the details and saves
 * them, with the touched calculation persons, in one new transaction. Each filling pass catches
 * and only logs its exceptions, so a failure leaves the remaining DTOs unfilled instead of
 * stopping the caller.
 */
package kd.swc.hsas.business.assignbankcard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.thread.UpdatePaySettingThread;
import kd.swc.hsas.common.constants.AssignBankCardConstants;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 分配银行卡辅助方法
 */
public class AssignBankCardHelper implements AssignBankCardConstants {
    private static final Log logger = LogFactory.getLog(UpdatePaySettingThread.class);

    /**
     * 根据明细Id，获取符合分配要求的明细信息
     * 
     * @param payDetailIdList 明细ID
     * @return 符合分配要求的明细
     */
    public static DynamicObject[] findDetailAbleToAssign(List<Long> payDetailIdList) {
        // Every condition below is ANDed onto one filter and run as a single load, so a detail
        // comes back only if it passes all seven checks. Full objects are loaded because
        // setBankCardForBatchDetail later updates them.
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // 1.指定明细
        QFilter detailFilter = new QFilter("id", "in", payDetailIdList);
        // 2.排除明细不是必须分配工资卡的
        detailFilter.and("ismustbankcard", "=", Boolean.TRUE);
        // 3.排除已废弃的明细
        detailFilter.and("abandonedstatus", "=", Boolean.FALSE);
        // 4.排除已挂起的明细
        String[] onHoldStatusStr = new String[] {String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()), " "};
        // A detail counts as not on hold when its status is the release code, a single blank or
        // null; any other hold status excludes it.
        QFilter onHoldFilter = new QFilter("onholdstatus", "in", onHoldStatusStr);
        onHoldFilter.or("onholdstatus", "is null", null);
        detailFilter.and(onHoldFilter);
        // 5.排除已分配银行卡的明细
        QFilter perBankCardFilter = new QFilter("perbankcard.id", "=", 0L);
        perBankCardFilter.or("perbankcard.id", "is null", null);
        detailFilter.and(perBankCardFilter);
        // 6.非银行卡分配中的明细
        QFilter billStatusFilter = new QFilter("acctmodifybill.billstatus", "=", "E");
        billStatusFilter.or("acctmodifybill.billstatus", "=", " ");
        billStatusFilter.or("acctmodifybill.billstatus", "is null", null);
        detailFilter.and(billStatusFilter);

        // 7.只能分配用户有权限的明细
        List<QFilter> authorizedDataRuleQFilter =
                SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(),
                        "/UHMBBGZQ65X", "hsas_paydetail", "47150e89000000ac");

        // With no permission rules at all, the always-false condition 1 != 1 makes the load return
        // an empty array instead of every detail.
        if (authorizedDataRuleQFilter == null) {
            detailFilter.and(new QFilter("1", "!=", 1));
            logger.info("have no right filter to assign bank card for these details.");
        } else {
            // Each data rule narrows the result further, since all of them are ANDed.
            for (QFilter filter : authorizedDataRuleQFilter) {
                detailFilter.and(filter);
            }
            logger.info("add right filters to assign bank card for these details.");
        }

        DynamicObject[] paydetailResults = detailHelper.loadDynamicObjectArray(new QFilter[] {detailFilter});
        return paydetailResults;
    }

    /**
     * 批量对明细设置银行卡
     * 
     * @param dtoForSetCardList 需要进行设置银行卡的dto列表
     */
    public static void setBankCardForBatchDetail(List<AssignBankCardDTO> dtoForSetCardList) {
        // The array is sized to the list and filled in list order, so it holds one detail per DTO;
        // the set removes duplicate calculation persons shared by several details.
        int index = 0;
        DynamicObject[] payDetails = new DynamicObject[dtoForSetCardList.size()];
        Set<Long> calPersonSet = new HashSet<>(16);
        for (AssignBankCardDTO assignBankCardDTO : dtoForSetCardList) {
            DynamicObject payDetail = assignBankCardDTO.getPayDetail();
            // 选定的银行卡
            Long chosenPerBankCard = assignBankCardDTO.getChosenPerBankCard();
            // These only change the loaded objects in memory; nothing is written until the update
            // inside the transaction below.
            payDetail.set("perbankcard", chosenPerBankCard);
            payDetail.set("bank", assignBankCardDTO.getChosenBankId());
            payDetails[index++] = payDetail;
            calPersonSet.add(payDetail.getLong("calpersonid"));
        }
        // Calculation persons are read and stamped before the transaction opens, so only the two
        // writes run inside it.
        DynamicObject[] calPersons = setCalPersonModify(calPersonSet);
        // requiresNew runs the writes in their own transaction, separate from any the caller
        // holds.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
            // 1.保存paydetail
            payDetailHelper.update(payDetails);

            // 2.保存calPerson
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            calPersonHelper.save(calPersons);
        } catch (Exception e) {
            // The exception is logged and rethrown, so the caller sees that the save failed.
            logger.error("AssignBankCard Error: ", e);
            // Marking rollback also undoes the detail update when the calculation person save
            // fails, so the card assignment and the modifier stamp stay together.
            txHandle.markRollback();
            throw new RuntimeException(e);
        } finally {
            // Closing in finally ends the transaction whether the writes succeeded or not.
            txHandle.close();
        }

    }

    /**
     * Loads only the modifier and modifytime fields of each calculation person and stamps all of
     * them with the current user and one shared Date, so every record touched in a batch shows the
     * same time.
     */
    private static DynamicObject[] setCalPersonModify(Set<Long> calPersonSet) {
        // 查询核算人员并设置修改人、修改时间
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonSet);
        DynamicObject[] calPersons = calPersonHelper.query("modifier,modifytime", new QFilter[] {filter});
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("modifier", currUserId);
            calPerson.set("modifytime", date);
        }
        return calPersons;
    }

    /**
     * 给批量DTO数据设置明细的核算人员在核算方案中对应的分录ID
     * 
     * @param assignBankCardDTOList 批量分配银行卡DTO数据
     */
    public static void setPaySettingEntryIdForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // The try wraps the whole loop, so a failure on one DTO, such as a null detail, stops the
        // loop and leaves that DTO and every later one without an entry id.
        try {
            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                DynamicObject payDetail = assignBankCardDTO.getPayDetail();
                // 核算单明细的人员在核算方案中对应的分录id
                Long paySettingEntryId = payDetail.getLong("paysettingentryid");
                assignBankCardDTO.setPaySettingEntryId(paySettingEntryId);
            });
        } catch (Exception e) {
            logger.error("setPaySettingEntryIdForBatchDTOError:", e);
        }
    }

    /**
     * 给批量DTO数据设置明细的核算人员在核算方案分录中对应的顺序号
     * 
     * @param assignBankCardDTOList 批量分配银行卡DTO数据
     */
    public static void setSeqForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // Needs setPaySettingForBatchDTO and setPaySettingEntryIdForBatchDTO to have run first. A
        // null pay setting throws before any sequence is set, and the error is only logged.
        try {
            Set<Long> paySettingIds = Sets.newHashSetWithExpectedSize(16);
            Map<Long, DynamicObjectCollection> paySettingEntryCollectionMap =
                Maps.newHashMapWithExpectedSize(16);

            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                DynamicObject paySetting = assignBankCardDTO.getPaySetting();
                Long paySettingId = paySetting.getLong("id");
                paySettingIds.add(paySettingId);
            });

            SWCDataServiceHelper entryHelper = new SWCDataServiceHelper("hsas_paysetting");
            QFilter[] entryFilters = new QFilter[] {new QFilter("id", "in", paySettingIds)};
            // One query loads the entries of all distinct pay settings, so the matching below
            // needs no further database calls.
            DynamicObject[] paySettingQuerys = entryHelper.query("id,entryentity,entryentity.id,entryentity.seq",
                entryFilters);
            // 构建薪酬核算方案id与分录集合的map
            Stream.of(paySettingQuerys).forEach(paySettingQuery -> {
                Long paySettingId = paySettingQuery.getLong("id");
                DynamicObjectCollection entryEntity = paySettingQuery.getDynamicObjectCollection("entryentity");
                paySettingEntryCollectionMap.put(paySettingId, entryEntity);

            });

            // 根据薪酬核算方案的id以及分录id设置顺序号
            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                Long paySettingEntryId = assignBankCardDTO.getPaySettingEntryId();
                DynamicObject paySetting = assignBankCardDTO.getPaySetting();
                Long paySettingId = paySetting.getLong("id");
                DynamicObjectCollection entryEntity = paySettingEntryCollectionMap.get(paySettingId);

                // Scans the setting's entries for the one whose id equals the detail's entry id.
                // For example, entry id 42 found at seq 3 gives the DTO seq 3, and no match leaves
                // seq null.
                for (DynamicObject entry : entryEntity) {
                    Long entryId = entry.getLong("id");
                    Integer seq = entry.getInt("seq");
                    if (paySettingEntryId.equals(entryId)) {
                        assignBankCardDTO.setSeq(seq);
                    }
                }
            });
        } catch (Exception e) {
            logger.error("setSeqForBatchDTOError:", e);
        }
    }

    /**
     * 给批量DTO数据设置明细对应的薪资档案数据
     * 
     * @param assignBankCardDTOList 批量分配银行卡DTO数据
     */
    public static void setSalaryFileForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // Requires each detail to carry a salaryfilehis reference; its id is used directly as the
        // hsas_salaryfile id for the lookup.
        try {
            // 1.收集查询薪资档案所使用的数据
            Set<Long> salaryFileIds = assignBankCardDTOList.stream()
                    .map(data -> data.getPayDetail().getLong("salaryfilehis.id")).collect(Collectors.toSet());
            // 2.查询已使用的薪资档案
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
            String selectProperties =
                "id,org,status,payrollregion,employee,number,depcytype,payrollgroup,empgroup,payrollregion,person,adminorg.name,laborrelrecord.lawentity.name";
            QFilter salaryFileFilter =
                new QFilter("id", "in", salaryFileIds);
            QFilter[] filters = new QFilter[] {salaryFileFilter};
            DynamicObject[] query = helper.query(selectProperties, filters);
            // 3.按明细设置薪资档案
            Map<Long, DynamicObject> salaryFileMap = new HashMap<>(query.length);
            for (DynamicObject salaryFile : query) {
                salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
            }
            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                DynamicObject payDetail = assignBankCardDTO.getPayDetail();
                DynamicObject salaryFileHis = payDetail.getDynamicObject("salaryfilehis");
                assignBankCardDTO.setSalaryFile(salaryFileMap.get(salaryFileHis.getLong("id")));
            });
        } catch (Exception e) {
            logger.error("setSalaryFileForBatchDTOError:", e);
        }

    }

    /**
     * 给批量DTO数据设置明细所在的核算方案数据
     * 
     * @param assignBankCardDTOList 批量分配银行卡DTO数据
     */
    public static void setPaySettingForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // Uses the detail's already loaded paysettinghis reference as is, without any query.
        try {
            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                DynamicObject payDetail = assignBankCardDTO.getPayDetail();
                DynamicObject paySetting = payDetail.getDynamicObject("paysettinghis");
                assignBankCardDTO.setPaySetting(paySetting);
            });
        } catch (Exception e) {
            logger.error("setPaySettingForBatchDTOError:", e);
        }
    }

    /**
     * 给批量DTO数据设置明细对应人员可用的银行卡列表
     * 
     * @param assignBankCardDTOList 批量分配银行卡DTO数据
     */
    public static void setEableBankCardSetForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // Needs setSalaryFileForBatchDTO first, since the person id comes from each DTO's salary
        // file; a null salary file throws and ends the pass.
        try {
            List<Long> personIdList = Lists.newArrayListWithExpectedSize(10);
            Map<Long, List<DynamicObject>> personIdPerBankCardListMap =
                Maps.newHashMapWithExpectedSize(16);
            // 构建人员列表
            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                DynamicObject salaryFile = assignBankCardDTO.getSalaryFile();
                Long personId = salaryFile.getLong("person.id");
                personIdList.add(personId);
            });
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_perbankcard");
            String selectProperties = "id,person.id,accountrelation.id,cardpurpose,sourcevid,bankdeposit.id";
            // A person appearing on several details is simply listed again, which the in filter
            // tolerates; deleted cards are excluded.
            QFilter filter = new QFilter("person.id", "in", personIdList);
            filter.and("isdelete", "=", Boolean.FALSE);
            BaseDataHisHelper.addHisCurrFilter(filter);
            QFilter[] filters = new QFilter[] {filter};
            DynamicObject[] perBankCardObjects = helper.query(selectProperties, filters);

            // 构建人员可用银行卡列表map表
            for (DynamicObject perBankCardObject : perBankCardObjects) {
                Long personId = perBankCardObject.getLong("person.id");
                // Groups cards by person: getOrDefault returns the existing list or a new one, and
                // put stores it back. A person with two undeleted cards therefore ends up with a
                // list of two.
                List<DynamicObject> perBankCardObjectList = personIdPerBankCardListMap.getOrDefault(personId,
                    Lists.newArrayListWithExpectedSize(10));
                perBankCardObjectList.add(perBankCardObject);
                personIdPerBankCardListMap.put(personId, perBankCardObjectList);
            }

            // 填入人员可用银行卡列表数据
            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                DynamicObject salaryFile = assignBankCardDTO.getSalaryFile();
                Long personId = salaryFile.getLong("person.id");
                // A person with no card gets null here, not an empty list.
                List<DynamicObject> perBankCardIdList = personIdPerBankCardListMap.get(personId);
                assignBankCardDTO.setPerBankCardList(perBankCardIdList);
            });
        } catch (Exception e) {
            logger.error("setEableBankCardSetForBatchDTOError:", e);
        }
    }

    /**
     * 给批量DTO数据设置明细对应人员在分配规则中的适用范围数据
     * 
     * @param assignBankCardDTOList 批量分配银行卡DTO数据
     */
    public static void setPersonRangeForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // Needs the pay rule and salary file on each DTO. Salary file ids are grouped by rule id
        // so PaySalarySettingHelper is called once per distinct rule, filling personFileInfo keyed
        // by salary file id.
        try {
            Map<Long, DynamicObject> payRuleMap = new HashMap<>(16);
            Map<Long, List<Long>> payRuleSalaryFileIdListMap = new HashMap<>(16);
            Map<Long, PersonRangeDTO> personFileInfo = new HashMap<>(16);

            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                DynamicObject payRule = assignBankCardDTO.getPayRule();
                DynamicObject salaryFile = assignBankCardDTO.getSalaryFile();
                if (payRule != null) {
                    Long payRuleId = payRule.getLong("id");
                    payRuleMap.put(payRuleId, payRule);

                    List<Long> salaryIdList = payRuleSalaryFileIdListMap.getOrDefault(payRuleId,
                        new ArrayList<>(10));
                    salaryIdList.add(salaryFile.getLong("id"));

                    payRuleSalaryFileIdListMap.put(payRuleId, salaryIdList);
                }
            });
            payRuleSalaryFileIdListMap.forEach((payRuleId, idList) -> {
                DynamicObject payRule = payRuleMap.get(payRuleId);
                PaySalarySettingHelper.getSalaryFilePersonRangeRule(payRule, idList, personFileInfo);
            });
            // 填入人员适用范围数据
            assignBankCardDTOList.forEach(assignBankCardDTO -> {
                DynamicObject salaryFile = assignBankCardDTO.getSalaryFile();
                // DTOs without a rule, or whose salary file got no range from the helper, get
                // null.
                PersonRangeDTO personRangeDTO = personFileInfo.get(salaryFile.getLong("id"));
                assignBankCardDTO.setPersonRange(personRangeDTO);
            });
        } catch (Exception e) {
            logger.error("setCurrencyForBatchDTOError:", e);
        }
    }
}
