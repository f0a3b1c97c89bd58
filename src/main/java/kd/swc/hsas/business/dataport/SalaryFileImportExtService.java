package kd.swc.hsas.business.dataport;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtService;

/**
 * 薪资档案导入扩展服务的默认空实现
 **/
public class SalaryFileImportExtService implements ISalaryFileImportExtService {
}
