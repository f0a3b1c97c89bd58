/*
 * Runs one bank offer export on a worker thread. It installs a copy of the submitting request's
 * context and wraps the template, the batch export DTO, the head set, the selected template and
 * the field list into a DataPackage. It then picks the export service from the template's filetype
 * and hands control to handleExport.
 */
package kd.swc.hsas.business.bankoffer.thread;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bankoffer.BaseExportService;
import kd.swc.hsas.business.bankoffer.strategy.ExcelExportService;
import kd.swc.hsas.business.bankoffer.strategy.TextExportService;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;

/**
 * 报盘导出线程：按模板的文件类型选择Excel或TXT导出服务
 */
public class BankOfferExportThread implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(BankOfferExportThread.class);

    private final Set<String> fileTableHeadSet;
    private final BankOfferBatchExportDTO batchExport;
    private final DynamicObject bankOfferTpl;
    private final RequestContext requestContext;
    private final BankOfferSelectTplDTO selectTpl;
    private final List<BankOfferExportFiledDTO> exportFiledDTO;

    public BankOfferExportThread(Set<String> fileTableHeadSet, BankOfferBatchExportDTO batchExport, DynamicObject bankOfferTpl,
                                 RequestContext requestContext, BankOfferSelectTplDTO selectTpl,
                                 List<BankOfferExportFiledDTO> exportFiledDTO) {
        this.fileTableHeadSet = fileTableHeadSet;
        this.batchExport = batchExport;
        this.bankOfferTpl = bankOfferTpl;
        this.requestContext = requestContext;
        this.selectTpl = selectTpl;
        this.exportFiledDTO = exportFiledDTO;
    }

    @Override
    public void run() {
        // Done first so that building the package and the export both run under the caller's
        // context on this thread.
        RequestContext.copyAndSet(requestContext);
        // The package is built once and given to whichever service is chosen below; a filetype
        // other than "1", null included, selects the text export.
        DataPackage dataPackage = new DataPackage(requestContext, batchExport, bankOfferTpl, fileTableHeadSet, selectTpl,
                exportFiledDTO);
        // 文件类型 1：Excel，其它：TXT
        BaseExportService exportService = "1".equals(bankOfferTpl.getString("filetype"))
                ? new ExcelExportService(dataPackage) : new TextExportService(dataPackage);
        LOGGER.info("BankOfferExportThread start, recordId: {}", batchExport.getRecordId());
        // Nothing here catches errors, so a failure inside handleExport propagates out of run to
        // the executing thread.
        exportService.handleExport();
    }
}
