/*
 * Reports one failed import row both to the server log and to the import's ImportLogger.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 薪资档案导入的公共操作
 */
public class SalaryFileImportDataOperate {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileImportDataOperate.class);

    private SalaryFileImportDataOperate() {
    }

    /**
     * 记录某行的导入错误
     */
    public static void log(int rowIndex, String errorMsg, ImportLogger logger) {
        // Logged at info level here, then passed to the ImportLogger under the same row index.
        LOGGER.info("import row {} error: {}", rowIndex, errorMsg);
        logger.log(rowIndex, errorMsg);
    }
}
