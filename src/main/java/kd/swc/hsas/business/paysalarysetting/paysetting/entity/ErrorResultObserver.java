/*
 * Collects update errors for salary files in the order they are reported. Every overload ends in
 * the first one, which copies id, number, person.number and person.name from the salary file
 * record into a new UpdateErrorResult. Overloads without a level default to Error, and those
 * without a reason use the enum's localized description.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @description 更新错误结果收集
 */
public class ErrorResultObserver {

    /**
     * 错误结果
     */
    private List<UpdateErrorResult> updateErrorResultList;

    public ErrorResultObserver() {
        // 初始化ArrayList，初始容量10
        updateErrorResultList = new ArrayList<>(10);
    }

    /**
     * Passes personName before personNumber, matching the argument order of the UpdateErrorResult
     * constructor.
     */
    public void setErrorResult(DynamicObject salaryFile, ErrorLevel errorLevel, String errorReason, UpdatePaySettingErrorEnum errorEnum) {
        Long id = salaryFile.getLong("id");
        String number = salaryFile.getString("number");
        String personNumber = salaryFile.getString("person.number");
        String personName = salaryFile.getString("person.name");
        UpdateErrorResult result = new UpdateErrorResult(id, number, personName, personNumber);
        result.setErrorLevel(errorLevel);
        result.setErrorReason(errorReason);
        result.setErrorEnum(errorEnum);
        updateErrorResultList.add(result);
    }

    public void setErrorResult(DynamicObject salaryFile, String errorReason, UpdatePaySettingErrorEnum errorEnum) {
        setErrorResult(salaryFile, ErrorLevel.Error, errorReason, errorEnum);
    }

    public void setErrorResult(DynamicObject salaryFile, UpdatePaySettingErrorEnum errorEnum) {
        setErrorResult(salaryFile, ErrorLevel.Error, errorEnum.getDesc(), errorEnum);
    }

    public void setErrorResult(DynamicObject salaryFile, ErrorLevel errorLevel, UpdatePaySettingErrorEnum errorEnum) {
        setErrorResult(salaryFile, errorLevel, errorEnum.getDesc(), errorEnum);
    }

    /**
     * Returns the live list itself, so errors added later also appear in a list that was already
     * handed out.
     */
    public List<UpdateErrorResult> getErrorList() {
        return updateErrorResultList;
    }
}
