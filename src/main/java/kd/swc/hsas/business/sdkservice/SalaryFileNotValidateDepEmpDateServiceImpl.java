/*
 * Implements the pre-validation extension point for salary files by switching off the
 * employment-history date check for every event it receives.
 */
package kd.swc.hsas.business.sdkservice;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileBeforeValidateDepEmpDateService;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileBeforeValidateDepEmpDateEvent;

/**
 * Description: 薪资档案不校验任职经历的实现类
 *
 */
public class SalaryFileNotValidateDepEmpDateServiceImpl implements ISalaryFileBeforeValidateDepEmpDateService {
    @Override
    public void isValidate(SalaryFileBeforeValidateDepEmpDateEvent event) {
        // 关闭薪资档案的任职经历校验
        event.setValidate(Boolean.FALSE);
    }
}
