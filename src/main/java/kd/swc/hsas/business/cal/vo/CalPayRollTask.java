/*
 * Serializable holder for one payroll task in a calculation run: id, number, name, country, tax
 * switch, selected person ids and string parameters. name, countryId and the validator error
 * message have setters but no getters in this class, and setters store the given list and map as
 * passed.
 */
package kd.swc.hsas.business.cal.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 一次核算的核算任务信息
 */
public class CalPayRollTask implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the class shape is
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long calPayRollTaskId;

    private String number;

    private String name;

    /**
     * A primitive, so it reads 0 when never set, while the boxed task id reads null.
     */
    private long countryId;

    /**
     * 计算规则是否启用个税计算，"1" 为启用
     */
    private String openTaxCal;

    /**
     * Ids of the persons in this run, kept as the list passed to the setter.
     */
    private List<Long> calPersons;

    /**
     * 核算参数：startdate、enddate、calType、salaryItemCount、calRuleHisId、TAXITEMSCHEMEVID
     */
    private Map<String, String> operationParam;

    /**
     * Set when validation of the task fails and readable only through reflection or serialization
     * here.
     */
    private String calPayRollTaskValidatorErrorMsg;

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        this.calPersons = calPersons;
    }

    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(Map<String, String> operationParam) {
        this.operationParam = operationParam;
    }

    public void setCalPayRollTaskValidatorErrorMsg(String calPayRollTaskValidatorErrorMsg) {
        this.calPayRollTaskValidatorErrorMsg = calPayRollTaskValidatorErrorMsg;
    }
}
