/*
 * Holds one pay rule line as a bean whose Long fields never hold null: each starts at 0L, and each
 * of their setters turns null into 0L. Readers therefore test those ids against 0 rather than
 * null. The String and BigDecimal fields have no default and may be null. Which of payAmount and
 * payScale applies depends on paymentWay, and the bean does not check that the matching one is
 * set.
 */
package kd.swc.hsas.common.dto;

import java.math.BigDecimal;

/**
 * One line of a pay rule: which salary item is paid, in which currency, how (payment way "1" a
 * fixed amount, otherwise a share), to which account relation and bank purpose.
 * payCurrency "0" means the calculation currency.
 */
public class PaySalaryDTO {

    /**
     * Every Long field starts at 0L, and its setter maps null back to 0L. For example,
     * setPayType(null) leaves getPayType() returning 0.
     */
    private Long salaryItemId = 0L;
    private String salaryName;
    private String salaryItem;
    private Long payCategoryId = 0L;
    private Long payrollacRelationId = 0L;
    private Long bankPurposeId = 0L;
    private Long paySubjectId = 0L;
    private Long payType = 0L;
    /**
     * No default here, unlike payCurrencyId below, so a line never given a currency code returns
     * null rather than "0".
     */
    private String payCurrency;
    private Long payCurrencyId = 0L;
    private String paymentWay;
    /**
     * Null until set; a reader of a fixed-amount line has to check it before doing arithmetic.
     */
    private BigDecimal payAmount;
    /**
     * Also null until set; the bean does not fix its scale, so the meaning of a value such as 0.5
     * rests on whoever fills it.
     */
    private BigDecimal payScale;

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        // Replacing null with 0L here keeps the 0L default from the field even when a caller
        // passes a missing id.
        this.salaryItemId = salaryItemId == null ? 0L : salaryItemId;
    }

    public String getSalaryName() {
        return salaryName;
    }

    public void setSalaryName(String salaryName) {
        this.salaryName = salaryName;
    }

    public String getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(String salaryItem) {
        this.salaryItem = salaryItem;
    }

    public Long getPayCategoryId() {
        return payCategoryId;
    }

    public void setPayCategoryId(Long payCategoryId) {
        this.payCategoryId = payCategoryId == null ? 0L : payCategoryId;
    }

    public Long getPayrollacRelationId() {
        return payrollacRelationId;
    }

    public void setPayrollacRelationId(Long payrollacRelationId) {
        this.payrollacRelationId = payrollacRelationId == null ? 0L : payrollacRelationId;
    }

    public Long getBankPurposeId() {
        return bankPurposeId;
    }

    public void setBankPurposeId(Long bankPurposeId) {
        this.bankPurposeId = bankPurposeId == null ? 0L : bankPurposeId;
    }

    public Long getPaySubjectId() {
        return paySubjectId;
    }

    public void setPaySubjectId(Long paySubjectId) {
        this.paySubjectId = paySubjectId == null ? 0L : paySubjectId;
    }

    public Long getPayType() {
        return payType;
    }

    public void setPayType(Long payType) {
        this.payType = payType == null ? 0L : payType;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId == null ? 0L : payCurrencyId;
    }

    public String getPaymentWay() {
        return paymentWay;
    }

    public void setPaymentWay(String paymentWay) {
        this.paymentWay = paymentWay;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public BigDecimal getPayScale() {
        return payScale;
    }

    public void setPayScale(BigDecimal payScale) {
        this.payScale = payScale;
    }
}
