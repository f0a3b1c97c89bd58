/*
 * Streams spreadsheet rows through the SAX-based SheetHandler and turns them into ImportBillData
 * items on a shared blocking queue, which a separate import thread consumes. Row 0 must name the
 * main entity of the configured import relation, and row 2 supplies the mapping from columns to
 * entities. Each later row starts a new JSON data object, and the previous object is enqueued
 * together with its row range. endDocument enqueues the last pending object, and addBillData
 * reports progress through the config about every 5000 rows, using the per-url logger kept in the
 * config.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.xml.sax.SAXException;

public class PersonImportSheetHandler extends SheetHandler {
    private static Log log = LogFactory.getLog(PersonImportSheetHandler.class);

    private PersonImportConfig conf;

    private String url;

    private LinkedBlockingQueue<ImportBillData> dataQueue;

    /**
     * Bill under construction, keyed by entity id; handleRow enqueues it only when its main-entity
     * part holds data. It is null until the first data row.
     */
    private JSONObject data;

    /**
     * Row index where the current data object began; it becomes the start index of the object's
     * ImportBillData.
     */
    private int startRowNum = 0;

    private PersonImportEntityMapping entityMapping;

    /**
     * End index of the last bill for which progress was reported; 0 means no report has been made
     * yet.
     */
    private int lastStartRowNum = 0;

    /**
     * Last row passed to handleRow; endDocument uses it to tell whether any row was read and where
     * the final bill ends.
     */
    private ParsedRow currentRow;

    public PersonImportSheetHandler(PersonImportConfig conf, String url, LinkedBlockingQueue<ImportBillData> linkedBlockingQueue) {
        this.conf = conf;
        this.url = url;
        this.dataQueue = linkedBlockingQueue;
    }
    public ParsedRow getCurrentRow() {
        return this.currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    @Override
    public void handleRow(ParsedRow parsedRow) {
        currentRow = parsedRow;
        int currRowIndex = parsedRow.getRowNum();
        PersonImportLogger logger = conf.getUrlLoggers().get(url);
        logger.setRowIndex(currRowIndex);
        // 行索引2之后为正式数据
        if (currRowIndex > 2) {
            // Each data row closes the previous bill: that bill is enqueued with rows startRowNum
            // to currRowIndex - 1 only if its main-entity part is non-empty, and then a fresh
            // object is filled from this row.
            if (!entityMapping.isEntityEmpty()) {
                String mainEntityId = conf.getImportEntityRel().getMainEntity().getEntityId();
                if (data != null) {
                    JSONObject dataJson = data.getJSONObject(mainEntityId);
                    if (null != dataJson && !dataJson.isEmpty()) {
                        addBillData(new ImportBillData(data, startRowNum, currRowIndex - 1));
                    }
                }
                log.info("{}...import analyze Excel first data：{}", conf.getFormView().getPageId(), JSON.toJSONString(parsedRow.getData()));
                data = new JSONObject();
                startRowNum = currRowIndex;
                Set<String> errMsgs = entityMapping.pushData(parsedRow.getData(), data, mainEntityId);
                if (!errMsgs.isEmpty()) {
                    PersonImportLogger importLogger = conf.getUrlLoggers().get(url);
                    // Errors are logged one past the parsed index, so parsed row 5 is reported as
                    // row 6.
                    importLogger.putRowError(currRowIndex + 1, errMsgs);
                }
            }
        } else if (currRowIndex == 2) {
            // 组装entity与模板的映射数据
            entityMapping = PersonImportEntityMapping.create(conf.getImportEntityRel(), parsedRow.getData());
        } else if (currRowIndex == 0) {
            // 判断模板导出的功能 与 导入功能是否一致
            firstRowResolve(parsedRow);
        }
    }

    /**
     * Checks the template header. The first cell must contain " # ", and the second segment of the
     * split must equal the main entity id, ignoring case; for example "Salary # myentity" passes
     * when the id is "MyEntity". Otherwise the method enqueues a closing bill, marks the url
     * complete and throws, which stops the parse. It first records the sheet's row count as the
     * logger's last row index.
     */
    private void firstRowResolve(ParsedRow parsedRow) {
        ((PersonImportLogger) conf.getUrlLoggers().get(url)).setLastRowIndex(getRowCount());

        if (parsedRow.isEmpty()) {
            // 导入模板为空
            log.error("{}...莫名其妙读到的数据为空...先跳过", conf.getFormView().getPageId());
            return;
        }
        String entityName = parsedRow.get(0);
        if (entityName != null && entityName.contains(" # ")) {
            if (conf.getImportEntityRel().getMainEntity().getEntityId().equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                return;
            }
        }

        addBillData(new ImportBillData(data, startRowNum, 0));
        this.conf.addCompleteUrl(this.url);
        throw new KDBizException(ResManager.loadKDString("数据模板与单据不匹配，导致导入失败，数据：“{0}”。", "PersonImportSheetHandler_0",
                "swc-hsas-business", new Object[] { entityName }));
    }

    /**
     * 将解析出的单据数据放入队列，并按批次反馈进度
     */
    private void addBillData(ImportBillData billData) {
        try {
            // put blocks while the queue is full, so parsing waits for the consumer; interruption
            // or any other failure is rethrown as KDBizException.
            dataQueue.put(billData);
        } catch (Throwable e) {
            log.error("解析线程异常。", e);
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("线程解析异常。", "PersonImportSheetHandler_2",
                    "swc-hsas-business", new Object[0])), new Object[0]);
        }

        // 此处的lastStartRowNum表示上一次获取进度的最后一个索引，
        // 也可以理解为已经解析完并提交给了导入线程，上一次操作的最后一行行号就是lastStartRowNum
        if (lastStartRowNum == 0) {
            PersonImportLogger logger = conf.getUrlLoggers().get(this.url);
            conf.feedbackProgress(0, logger, null);
            // If the first bill ends at index 0, as the one from firstRowResolve does, the mark
            // stays 0 and the next bill reports progress again.
            lastStartRowNum = billData.getEndIndex();
        } else {// 对于尚未进行反馈结果的行数，每达到5000进行反馈
            int remainingRowNum = billData.getEndIndex() - lastStartRowNum;
            // 进度反馈间隔行数
            final int BATCH_ROW_NUM = 5000;
            // Example: a last mark of 3 and a bill ending at 5003 give 5000, so progress is fed
            // back and 5003 becomes the new mark.
            if (remainingRowNum >= BATCH_ROW_NUM) {
                PersonImportLogger logger = conf.getUrlLoggers().get(this.url);
                conf.feedbackProgress(0, logger, null);
                lastStartRowNum = billData.getEndIndex();
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        setInterrupt(currentRow != null);
        // Once any row has been read, the url is marked complete and one final bill covering
        // startRowNum to the last row is always enqueued; its data is null when nothing was
        // collected for the main entity.
        if (currentRow != null) {
            int currRowNum = currentRow.getRowNum();
            this.conf.addCompleteUrl(this.url);
            ImportBillData lastBillData = null;
            if (null != data) {
                JSONObject dataJson = data.getJSONObject(conf.getImportEntityRel().getMainEntity().getEntityId());
                if (null != dataJson && !dataJson.isEmpty()) {
                    lastBillData = new ImportBillData(data, startRowNum, currRowNum);
                    addBillData(lastBillData);
                    log.info("{}...doAfterAllAnalysed...{}", conf.getFormView().getPageId(), currRowNum);
                } else {
                    // 当前行可能为主实体的附属分录
                    lastBillData = new ImportBillData(null, startRowNum, currRowNum);
                    addBillData(lastBillData);
                }
            } else {
                // 当前行可能为主实体的附属分录
                lastBillData = new ImportBillData(null, startRowNum, currRowNum);
                addBillData(lastBillData);
            }
            log.info("{}...doAfterAllAnalysed...{}", conf.getFormView().getPageId(), currRowNum);
        }
    }
}
