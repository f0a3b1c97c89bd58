/*
 * A mutable holder for the inputs of a pay-detail account change: the pay detail record, the
 * chosen reason, way and handler, attachment ids, and the person, salary task, bank card, contact
 * and history ids that go with it. setValueByMap fills only the reason, way, handler and
 * attachment fields from a request map, so the pay detail, person, card and contact values must be
 * set separately through their setters.
 */
package kd.swc.hsas.business.modifybankaccount.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.collections.MapUtils;

/**
 * 修改账号需要账号修改单审核的参数DTO
 */
public class ModifyPayDetailDTO {

    private DynamicObject payDetail;

    private Long acctModifyReasonId;

    private String acctModifyWay;

    private Long handlerId;


    private List<Long> attachmentFields;

    private Long salaryFileHis;
    /**
     * 人员id
     */
    private Long personId;
    /**
     * 算薪任务id
     */
    private Long calTaskId;

    private Long perBankcardId;

    private Long perContactId;

    /**
     * Holds the card as a full record, while perBankcardId above holds only an id.
     */
    private DynamicObject modifyPerBankCard;

    /**
     * MapUtils returns null for a missing key and converts a numeric value to Long, so an Integer
     * 5 becomes 5L. Fields not read here keep their current values. attachmentFields is read
     * through dataMap.get directly, so a null map fails on that line. The list cast is unchecked
     * and is not checked at runtime.
     */
    public void setValueByMap(Map<String, Object> dataMap){
        this.setAcctModifyReasonId(MapUtils.getLong(dataMap, "acctModifyReasonId"));
        this.setAcctModifyWay(MapUtils.getString(dataMap, "acctModifyWay"));
        this.setHandlerId(MapUtils.getLong(dataMap, "handlerId"));
        this.setAttachmentFields((List<Long>) dataMap.get("attachmentFields"));
    }

    public DynamicObject getPayDetail() {
        return payDetail;
    }

    public void setPayDetail(DynamicObject payDetail) {
        this.payDetail = payDetail;
    }

    public Long getAcctModifyReasonId() {
        return acctModifyReasonId;
    }

    public void setAcctModifyReasonId(Long acctModifyReasonId) {
        this.acctModifyReasonId = acctModifyReasonId;
    }

    public String getAcctModifyWay() {
        return acctModifyWay;
    }

    public void setAcctModifyWay(String acctModifyWay) {
        this.acctModifyWay = acctModifyWay;
    }

    public Long getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(Long handlerId) {
        this.handlerId = handlerId;
    }

    public List<Long> getAttachmentFields() {
        return attachmentFields;
    }

    public void setAttachmentFields(List<Long> attachmentFields) {
        this.attachmentFields = attachmentFields;
    }

    public Long getSalaryFileHis() {
        return salaryFileHis;
    }

    public void setSalaryFileHis(Long salaryFileHis) {
        this.salaryFileHis = salaryFileHis;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public Long getPerBankcardId() {
        return perBankcardId;
    }

    public void setPerBankcardId(Long perBankcardId) {
        this.perBankcardId = perBankcardId;
    }

    public Long getPerContactId() {
        return perContactId;
    }

    public void setPerContactId(Long perContactId) {
        this.perContactId = perContactId;
    }

    public DynamicObject getModifyPerBankCard() {
        return modifyPerBankCard;
    }

    public void setModifyPerBankCard(DynamicObject modifyPerBankCard) {
        this.modifyPerBankCard = modifyPerBankCard;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }
}
