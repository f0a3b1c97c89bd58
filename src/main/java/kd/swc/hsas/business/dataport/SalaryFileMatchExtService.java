package kd.swc.hsas.business.dataport;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileMatchExtService;

/**
 * 工资档案匹配扩展服务的默认空实现
 **/
public class SalaryFileMatchExtService implements ISalaryFileMatchExtService {
}
