package kd.swc.hsas.business.dataport;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtService;

/**
 * 薪资档案导出扩展服务的默认空实现
 **/
public class SalaryFileExportExtService implements ISalaryFileExportExtService {
}
