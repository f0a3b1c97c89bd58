/*
 * Supports exporting pay details to bank payment files. It converts {} tags in file-name and
 * content templates between field keys and localized display names, collects the pay-detail fields
 * those tags need, fills the tags with values, and formats values by padding, tab alignment,
 * thousands separators and rounding. The per-row checks for currency, amount limit, paying bank,
 * field length and empty value add BankOfferExportErrorDTO entries to the caller's list, and most
 * of them return true so the caller can skip the row. setErrorPayDetailInfo then fills those
 * entries from the database and resets each row's export status, and errorExcelExport writes them
 * to a workbook whose uploaded URL goes into a per-record cache. The static BASEDATA_MAP and
 * NOT_PAY_DETAIL_FILED decide which tags become queried fields, progressLock serializes progress
 * updates per record id, and each map getter builds a fresh map on every call, so callers may
 * change the result.
 */
package kd.swc.hsas.business.bankoffer;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.bankoffer.excel.ExcelHelper;
import kd.swc.hsas.business.bankoffer.excel.PageBatchDataProvider;
import kd.swc.hsas.business.bankoffer.excel.WorkbookBankOfferDeclareExport;
import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataSummaryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 银行报盘辅助类
 */
public class BankOfferHelper {
    private static final Log logger = LogFactory.getLog(BankOfferHelper.class);
    /**
     * 报盘进度更新锁
     */
    private static final Interner<String> progressLock = Interners.newWeakInterner();
    /**
     * 银行批量报盘基础资料字段映射map
     */
    private static final Map<String, String> BASEDATA_MAP = new HashMap<String, String>(16);
    /**
     * Appended to the input text in both extractMessage methods, so the result starts as an equal
     * string that replaceFirst then rewrites step by step.
     */
    private static final String EMPTY = "";
    private static final String EXCEL_SUFFIX = ".xlsx";
    /**
     * Tags whose values the export computes itself, namely the row count and the export date,
     * rather than reading them from a pay detail. The collecting extractMessage skips these tags,
     * so they never reach the query field set.
     */
    private static final HashSet<String> NOT_PAY_DETAIL_FILED = new LinkedHashSet<>(16);

    static {
        // 模板字段到发放明细字段的映射
        BASEDATA_MAP.put("country", "caltask.country");
        // The total-amount tag is read from each row's pay amount. This is why the collecting
        // extractMessage adds the currency and salary item fields when it produces payamount.
        BASEDATA_MAP.put("totalamount", "payamount");
        BASEDATA_MAP.put("paysubjecthisnum", "paysubjecthis.number");
        // Dotted values are paths through referenced records, so the "agentpaybank" tag reads the
        // paying bank's union number, not the bank record itself.
        BASEDATA_MAP.put("agentpaybank", "agentpaybank.union_number");
        // Both bank category tags go through the paying bank: this one to the category record, the
        // next one to that category's type code.
        BASEDATA_MAP.put("bankcgsettingid", "agentpaybank.bank_cate");
        BASEDATA_MAP.put("bankcgsettingnum", "agentpaybank.bank_cate.type_code");
        // 不从发放明细中取值的字段
        NOT_PAY_DETAIL_FILED.add("totalnum");
        NOT_PAY_DETAIL_FILED.add("exportdate");
    }

    /**
     * 替换文本中 {} 标签的内容
     *
     * @param fileName   含标签的文本
     * @param isLabel    为 true 时由显示名称取字段，否则由字段取显示名称
     * @param isFileName 是否使用文件命名规则的映射
     * @return 替换后的文本
     */
    public static String extractMessage(String fileName, boolean isLabel, boolean isFileName) {
        // start holds the index of the latest '{'. startFlag counts '{' seen since the last reset
        // and endFlag counts '}' seen since then. Together they let only the first '}' after an
        // opening brace close a tag.
        int start = 0;
        int startFlag = 0;
        int endFlag = 0;

        String newFileName = fileName + EMPTY;
        for (int i = 0; i < fileName.length(); i++) {
            // A '{' that follows a closed tag starts a new tag, so the counters reset. With
            // consecutive braces such as "{{a}", the later index wins and the tag is "a".
            if (fileName.charAt(i) == '{') {
                if (endFlag > 0) {
                    startFlag = 0;
                    endFlag = 0;
                }
                startFlag++;
                start = i;
            } else if (fileName.charAt(i) == '}') {
                // A '}' that follows at least one '{' clears both counters, which leaves endFlag
                // at 0 so the tag below is handled. A second '}' in a row finds endFlag above 0
                // and is ignored.
                if (startFlag > 0) {
                    startFlag = 0;
                    endFlag = 0;
                }
                if (endFlag == 0) {
                    // The tag text runs from just after the latest '{' to this '}'. For example,
                    // "{totalnum}_x" yields "totalnum", which the isLabel false branch turns into
                    // the localized name for the row count.
                    String flagName = fileName.substring(start + 1, i);
                    String name;
                    // isLabel true turns display names into keys, and false turns keys into
                    // display names. isFileName picks the file-name maps, which include country
                    // but lack the amount and paying-subject entries of the content maps.
                    if (isLabel) {
                        name = getValueLabel(flagName, isFileName);
                    } else {
                        name = getLabelValue(flagName, isFileName);
                    }
                    // A tag unknown to the chosen map gets a null name and is left in the text
                    // untouched.
                    if (StringUtils.isNotBlank(name)) {
                        // The braces are kept, so the result is still a template. replaceFirst
                        // edits the leftmost remaining copy, so a tag used twice is converted once
                        // per occurrence, in order.
                        newFileName = newFileName.replaceFirst("\\{" + flagName + "\\}", "\\{" + name + "\\}");
                    }
                }
                endFlag++;
            }
        }
        return newFileName;
    }

    /**
     * 获取银行报盘字段显示名称与示例值的映射
     */
    public static Map<String, String> getNameToDemoMap() {
        // Keys are display names loaded in the current language, so lookups must use names from
        // that same language, such as those extractMessage produces with isLabel false. Values are
        // fixed sample strings.
        Map<String, String> filedNameLangMap = new HashMap<>(16);

        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "1000");
        name = ResManager.loadKDString("收款币种", "BankOfferHelper_90", "swc-hsas-business", new Object[0]);
        String value = ResManager.loadKDString("人民币", "BankOfferHelper_79", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, value);
        name = ResManager.loadKDString("收款币种总金额", "BankOfferHelper_91", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "8,000,000.00");
        name = ResManager.loadKDString("支付主体.名称", "BankOfferHelper_67", "swc-hsas-business", new Object[0]);
        value = ResManager.loadKDString("某某公司", "BankOfferHelper_80", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, value);
        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "0010");
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "202101");
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business", new Object[0]);
        value = ResManager.loadKDString("某某银行", "BankOfferHelper_81", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, value);
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "XXX");
        name = ResManager.loadKDString("导出报盘日期", "BankOfferHelper_11", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "20210101");

        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "6214********8888");
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "102655030396");
        return filedNameLangMap;
    }

    /**
     * 获取字段标识与示例值的映射
     */
    public static Map<String, String> getFieldToDemoMap() {
        // Holds the same samples keyed by field key instead of display name. The key set matches
        // getContentFieldToNameMap, so each content tag finds a sample, while "country" from the
        // file-name map has none.
        Map<String, String> filedNameLangMap = new HashMap<>(16);

        filedNameLangMap.put("totalnum", "1000");
        String value = ResManager.loadKDString("人民币", "BankOfferHelper_79", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paycurrency", value);
        filedNameLangMap.put("totalamount", "8,000,000.00");
        value = ResManager.loadKDString("某某公司", "BankOfferHelper_80", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paysubjecthis", value);
        filedNameLangMap.put("paysubjecthisnum", "0010");
        filedNameLangMap.put("payrolldate", "202101");
        value = ResManager.loadKDString("某某银行", "BankOfferHelper_81", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("bankcgsettingid", value);
        filedNameLangMap.put("bankcgsettingnum", "XXX");
        filedNameLangMap.put("exportdate", "20210101");
        filedNameLangMap.put("agentpayaccount", "6214********8888");
        filedNameLangMap.put("agentpaybank", "102655030396");
        return filedNameLangMap;
    }

    /**
     * 提取文本中 {} 标签的字段，收集需查询的发放明细字段，并按传入的值替换标签
     *
     * @param fileName     含标签的文本
     * @param filedName    收集字段的集合，可为 null
     * @param filedNameMap 字段与值的映射，可为 null
     * @return 替换后的文本
     */
    public static String extractMessage(String fileName, Set<String> filedName, Map<String, String> filedNameMap) {
        // Scans braces the same way as the label-swapping extractMessage. Here each closed tag may
        // be added to a field set and replaced by its value.
        int start = 0;
        int startFlag = 0;
        int endFlag = 0;
        String newFileName = fileName + EMPTY;
        // 所有可用的标签字段
        Map<String, String> fileFieldToNameMap = getFileFieldToNameMap();
        // Takes the union of both tag maps, so file-name tags such as country and content tags
        // such as totalamount are both recognized. putAll on the returned map is harmless because
        // each getter builds a new map.
        fileFieldToNameMap.putAll(getContentFieldToNameMap());
        Set<String> keySet = fileFieldToNameMap.keySet();
        for (int i = 0; i < fileName.length(); i++) {
            if (fileName.charAt(i) == '{') {
                if (endFlag > 0) {
                    startFlag = 0;
                    endFlag = 0;
                }
                startFlag++;
                start = i;
            } else if (fileName.charAt(i) == '}') {
                if (startFlag > 0) {
                    startFlag = 0;
                    endFlag = 0;
                }
                if (endFlag == 0) {
                    String flagName = fileName.substring(start + 1, i);
                    // 收集需从发放明细中查询的字段
                    if (filedName != null && keySet.contains(flagName) && !NOT_PAY_DETAIL_FILED.contains(flagName)) {
                        // 映射为发放明细中的字段
                        flagName = BASEDATA_MAP.get(flagName) == null ? flagName : BASEDATA_MAP.get(flagName);
                        // The set is filled with query field paths, not tag keys: {country} adds
                        // "caltask.country" and {exportdate} adds nothing. Because it is a set, a
                        // tag repeated in the text is added once.
                        filedName.add(flagName);
                        // 收款金额需同时取收款币种和实发项目
                        if ("payamount".equals(flagName)) {
                            // Reached only through the totalamount mapping, since payamount itself
                            // is not a recognized tag.
                            filedName.add("paycurrency");
                            filedName.add("salaryitem");
                        }
                    }
                    // When filedNameMap is given, every closed tag is replaced, recognized or not,
                    // and a tag with no value becomes an empty string. For example,
                    // "{payrolldate}_{totalnum}" with payrolldate→"2021-01" and totalnum→"3" gives
                    // "2021-01_3". When filedName is null, the lookup uses the tag key as written.
                    if (filedNameMap != null) {
                        // 替换为实际值，无值时替换为空字符串
                        String name = filedNameMap.get(flagName);
                        // isNotEmpty only rejects null and "", so a value made only of spaces is
                        // still inserted.
                        if (StringUtils.isNotEmpty(name)) {
                            newFileName = newFileName.replaceFirst("\\{" + flagName + "\\}", name);
                        } else {
                            newFileName = newFileName.replaceFirst("\\{" + flagName + "\\}", EMPTY);
                        }
                    }
                }
                endFlag++;
            }
        }
        return newFileName;
    }

    /**
     * 获取发放明细中的字段
     *
     * @param flagName 模板字段
     * @return 映射后的字段，无映射时原样返回
     */
    public static String getBaseDataValue(String flagName) {
        // Applies the same lookup as the collecting extractMessage. For example, "country" gives
        // "caltask.country", and an unmapped key such as "payrolldate" comes back unchanged.
        return BASEDATA_MAP.get(flagName) == null ? flagName : BASEDATA_MAP.get(flagName);
    }


    /**
     * 根据字段获取语言显示值
     */
    public static String getLabelValue(String key, boolean isFileName) {
        // Returns null for a key absent from the chosen map. For example, "totalamount" with
        // isFileName true gives null because the file-name map has no amount entry.
        if (isFileName) {
            return getFileFieldToNameMap().get(key);
        }
        return getContentFieldToNameMap().get(key);
    }


    /**
     * 根据语言显示值，获取字段
     */
    public static String getValueLabel(String key, boolean isFileName) {
        // Inverse of getLabelValue. The key must be a display name in the current language,
        // otherwise the result is null.
        if (isFileName) {
            return getFileNameToFieldMap().get(key);
        }
        return getContentNameToFieldMap().get(key);
    }


    /**
     * 银行报盘模板配置的文件命名规则 字段与显示名称
     */
    public static Map<String, String> getFileFieldToNameMap() {
        // Holds nine keys. This map and getFileNameToFieldMap must list the same pairs, because
        // extractMessage converts one way with one map and back with the other.
        Map<String, String> filedNameLangMap = new HashMap<>(16);

        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("totalnum", name);
        name = ResManager.loadKDString("收款币种", "BankOfferHelper_90", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paycurrency", name);
        name = ResManager.loadKDString("核算任务所属国家地区", "BankOfferHelper_59", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("country", name);
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payrolldate", name);
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("bankcgsettingid", name);
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("bankcgsettingnum", name);
        name = ResManager.loadKDString("导出报盘日期", "BankOfferHelper_11", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("exportdate", name);
        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("agentpayaccount", name);
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("agentpaybank", name);
        return filedNameLangMap;
    }

    /**
     * 银行报盘模板配置的文件命名规则 显示名称与字段
     */
    public static Map<String, String> getFileNameToFieldMap() {
        // Inverse of getFileFieldToNameMap, built from the same resource keys. If two resources
        // loaded the same text, the later put would overwrite the earlier field.
        Map<String, String> filedNameLangMap = new HashMap<>(16);

        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "totalnum");
        name = ResManager.loadKDString("收款币种", "BankOfferHelper_90", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "paycurrency");
        name = ResManager.loadKDString("核算任务所属国家地区", "BankOfferHelper_59", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "country");
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "payrolldate");
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "bankcgsettingid");
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "bankcgsettingnum");
        name = ResManager.loadKDString("导出报盘日期", "BankOfferHelper_11", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "exportdate");
        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "agentpayaccount");
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "agentpaybank");
        return filedNameLangMap;
    }


    /**
     * 银行报盘模板配置的表头内容、表体内容 字段与显示名称
     */
    public static Map<String, String> getContentFieldToNameMap() {
        // Holds eleven keys: the file-name set without country, plus the total amount and the
        // paying subject's name and number. getNameToDemoMap and getFieldToDemoMap carry samples
        // for exactly these entries.
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("totalnum", name);
        name = ResManager.loadKDString("收款币种", "BankOfferHelper_90", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paycurrency", name);
        name = ResManager.loadKDString("收款币种总金额", "BankOfferHelper_91", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("totalamount", name);
        name = ResManager.loadKDString("支付主体.名称", "BankOfferHelper_67", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paysubjecthis", name);
        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paysubjecthisnum", name);
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payrolldate", name);
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("bankcgsettingid", name);
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("bankcgsettingnum", name);
        name = ResManager.loadKDString("导出报盘日期", "BankOfferHelper_11", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("exportdate", name);
        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("agentpayaccount", name);
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("agentpaybank", name);
        return filedNameLangMap;
    }

    /**
     * 银行报盘模板配置的表头内容、表体内容 显示名称与字段
     */
    public static Map<String, String> getContentNameToFieldMap() {
        // Inverse of getContentFieldToNameMap; getValueLabel uses it for header and body
        // templates.
        Map<String, String> filedNameLangMap = new HashMap<>(16);

        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "totalnum");
        name = ResManager.loadKDString("收款币种", "BankOfferHelper_90", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "paycurrency");
        name = ResManager.loadKDString("收款币种总金额", "BankOfferHelper_91", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "totalamount");
        name = ResManager.loadKDString("支付主体.名称", "BankOfferHelper_67", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "paysubjecthis");
        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "paysubjecthisnum");
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "payrolldate");
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "bankcgsettingid");
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "bankcgsettingnum");
        name = ResManager.loadKDString("导出报盘日期", "BankOfferHelper_11", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "exportdate");
        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "agentpayaccount");
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name, "agentpaybank");
        return filedNameLangMap;
    }

    /**
     * 获取所有字段与显示名称
     */
    public static Map<String, String> getAllFieldToNameMap() {
        // putAll overwrites equal keys with identical names, so only the added entries matter. The
        // dotted keys are five of the six mapped paths in BASEDATA_MAP, which lets isSameFileName
        // show a readable name for a field already converted to its query path.
        Map<String, String> allFiledNameLangMap = new HashMap<>(16);
        allFiledNameLangMap.putAll(BankOfferHelper.getFileFieldToNameMap());
        String name = ResManager.loadKDString("核算任务所属国家地区", "BankOfferHelper_59", "swc-hsas-business", new Object[0]);
        allFiledNameLangMap.put("caltask.country", name);
        // 报盘明细
        allFiledNameLangMap.putAll(BankOfferHelper.getContentFieldToNameMap());


        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business", new Object[0]);
        allFiledNameLangMap.put("paysubjecthis.number", name);
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business", new Object[0]);
        allFiledNameLangMap.put("agentpaybank.union_number", name);
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business", new Object[0]);
        allFiledNameLangMap.put("agentpaybank.bank_cate", name);
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business", new Object[0]);
        allFiledNameLangMap.put("agentpaybank.bank_cate.type_code", name);
        return allFiledNameLangMap;
    }

    /**
     * 获取金额类型字段名称及标识
     */
    public static Map<String, String> getAmountTypeMap() {
        // Keys are display names, so the map only resolves names in the current language. Each
        // value is also a key of getAmountPrecisionMap.
        Map<String, String> amountTypeMap = new HashMap<>(16);

        String name = ResManager.loadKDString("收款金额", "BankOfferHelper_35", "swc-hsas-business", new Object[0]);
        amountTypeMap.put(name, "payamount");
        name = ResManager.loadKDString("原币金额", "BankOfferHelper_38", "swc-hsas-business", new Object[0]);
        amountTypeMap.put(name, "oriamount");
        name = ResManager.loadKDString("核算金额", "BankOfferHelper_40", "swc-hsas-business", new Object[0]);
        amountTypeMap.put(name, "calamount");

        return amountTypeMap;
    }


    /**
     * 金额字段对应的币种精度字段
     */
    public static Map<String, String> getAmountPrecisionMap() {
        // Links each amount field to the decimal-places property of its own currency.
        // getPayDetailValueString uses it to choose setScale, and a BigDecimal field without an
        // entry only has its trailing zeros stripped.
        Map<String, String> amountPrecisionMap = new HashMap<>(16);
        amountPrecisionMap.put("payamount", "paycurrency.amtprecision");
        amountPrecisionMap.put("oriamount", "oricurrency.amtprecision");
        amountPrecisionMap.put("calamount", "calcurrency.amtprecision");

        return amountPrecisionMap;
    }

    /**
     * 支付明细字段
     */
    public static Map<String, String> getPayDetailFieldMap() {
        // Insertion order follows the export entity's fields, then the person entity's. An alias
        // present in both keeps its first position but takes the person entity's display name.
        Map<String, String> filedNameLangMap = new LinkedHashMap<>(16);
        getPayDetailFieldMap("hsas_bankofferexport", filedNameLangMap);
        getPayDetailFieldMap("hsas_bankofferexport_person", filedNameLangMap);
        return filedNameLangMap;
    }

    /**
     * 将查询实体的字段别名与显示名称放入map
     */
    private static void getPayDetailFieldMap(String tableName, Map<String, String> filedNameLangMap) {
        // The cast requires the table name to be registered as a query entity; any other metadata
        // type throws ClassCastException.
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(tableName);
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        // Collectors.toMap throws on an alias repeated within one entity and on a null display
        // name, so each entity needs unique aliases and named fields.
        filedNameLangMap.putAll(selectFields.stream().collect(Collectors.toMap(QuerySelectField::getAlias, QuerySelectField::getDisplayName)));
    }

    /**
     * 支付明细错误信息字段
     */
    public static List<String> getPayDetailErrorFieldList() {
        // Joined with commas, this is the select list in setErrorPayDetailInfo. It includes
        // bankofferlog.id and bankofferstatus, which that method reads and writes, beside the
        // details setErrorDTO copies. The list is fixed-size, so callers cannot add to it.
        List<String> filedNameLangList = Arrays.asList(
                "salaryfilehis.person.name", "salaryfilehis.person.number", "org.name", "bankofferstatus",
                "adminorg.name", "empgroup.name", "company.name",
                "department.name", "position.name", "job.name", "laborreltype.name", "laborrelstatus.name",
                "caltask.number", "payrollgroup.name", "payrolldate",
                "bankofferlog.id", "caltask.calcount",
                "salaryitem.name", "paycurrency", "payamount", "payrate", "paytype", "paysubjecthis",
                "agentpaybank.id", "receivername",
                "payrollacrel.name", "perbankcard.bankdeposit.name", "oricurrency", "calcurrency", "agentpayaccount", "perbankcard.bankcardnum"
        );
        return filedNameLangList;
    }

    /**
     * 支付明细错误信息
     */
    public static Map<String, String> getPayDetailErrorDTOFieldMap() {
        // Keys are BankOfferExportErrorDTO property names as getData emits them, and values are
        // column titles. The linked map keeps this insertion order. getData skips id, which has no
        // title here either.
        Map<String, String> filedNameLangMap = new LinkedHashMap<>(16);

        String name = ResManager.loadKDString("姓名", "BankOfferHelper_12", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("personName", name);
        name = ResManager.loadKDString("工号", "BankOfferHelper_13", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("empNumber", name);
        name = ResManager.loadKDString("薪资档案编号", "BankOfferHelper_88", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("salaryFileNumber", name);
        name = ResManager.loadKDString("算发薪管理组织", "BankOfferHelper_15", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("orgName", name);
        name = ResManager.loadKDString("挂靠行政组织", "BankOfferHelper_16", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("adminorgName", name);
        name = ResManager.loadKDString("计薪人员组", "BankOfferHelper_17", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("empgroupName", name);
        name = ResManager.loadKDString("公司", "BankOfferHelper_0", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("companyName", name);
        name = ResManager.loadKDString("部门", "BankOfferHelper_1", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("departmentName", name);
        name = ResManager.loadKDString("岗位", "BankOfferHelper_2", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("positionName", name);
        name = ResManager.loadKDString("职位", "BankOfferHelper_18", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("jobName", name);
        name = ResManager.loadKDString("用工关系类型", "BankOfferHelper_19", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("laborreltypeName", name);
        name = ResManager.loadKDString("用工关系状态", "BankOfferHelper_20", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("laborrelstatusName", name);
        name = ResManager.loadKDString("薪资核算任务", "BankOfferHelper_24", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("calTaskNumber", name);
        name = ResManager.loadKDString("薪资核算组", "BankOfferHelper_25", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payrollGroupName", name);
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_27", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payrollDate", name);
        name = ResManager.loadKDString("核算次数", "BankOfferHelper_28", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("calCount", name);

        name = ResManager.loadKDString("实发项目", "BankOfferHelper_32", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("salaryItemName", name);
        name = ResManager.loadKDString("收款币种", "BankOfferHelper_90", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payCurrencyName", name);
        name = ResManager.loadKDString("收款金额", "BankOfferHelper_35", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payAmount", name);
        name = ResManager.loadKDString("占比(%)", "BankOfferHelper_36", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payRate", name);
        name = ResManager.loadKDString("支付形式", "BankOfferHelper_43", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payType", name);
        name = ResManager.loadKDString("支付主体", "BankOfferHelper_44", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paySubjectHisName", name);

        name = ResManager.loadKDString("账户名", "BankOfferHelper_46", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("receiverName", name);
        name = ResManager.loadKDString("账户关系", "BankOfferHelper_47", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payrollacrelName", name);
        name = ResManager.loadKDString("银行账号", "BankOfferHelper_48", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("bankAccount", name);
        name = ResManager.loadKDString("收款银行", "BankOfferHelper_49", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("bebankName", name);

        name = ResManager.loadKDString("错误信息", "BankOfferHelper_60", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("errorMsg", name);
        return filedNameLangMap;
    }

    /**
     * Declares the six columns of the head-content entry rows and adds no rows; callers add rows
     * that match these columns.
     */
    public static TableValueSetter createHeadContentTableSetter() {
        final TableValueSetter setter = new TableValueSetter();
        setter.addField("headtype", new Object[0]);
        setter.addField("subheadcontent", new Object[0]);
        setter.addField("selectfield", new Object[0]);
        setter.addField("fieldshowtype", new Object[0]);
        setter.addField("alignment", new Object[0]);
        setter.addField("collocation", new Object[0]);
        return setter;
    }

    /**
     * 更新报盘进度信息
     */
    public static void updateBankOfferProgressInfo(ISWCAppCache appCache, String recordId, int batchSize, int errorSize) {
        // The weak interner returns one shared String instance for equal record ids. Batches of
        // the same export therefore lock the same object, and their read-modify-write of the
        // cached progress cannot interleave. Different records do not block each other, and lock
        // strings no longer in use can be garbage-collected.
        synchronized (progressLock.intern(recordId)) {
            BankOfferProgressInfo progressInfo = appCache.get("cache_bankreport_key", BankOfferProgressInfo.class);
            if (progressInfo == null) {
                // With no progress entry in this cache nothing is being tracked, so the batch is
                // ignored.
                return;
            }
            int remain = progressInfo.getRemain();
            int finishCount = progressInfo.getFinish();
            int fail = progressInfo.getFail();
            int success = progressInfo.getSuccess();

            // Example: total 100, success 40, fail 10, remain 50, and a batch of 20 with 5 errors
            // give finish +20, success 55, fail 15 and remain 30.
            progressInfo.setFinish(finishCount + batchSize);
            progressInfo.setSuccess(success + (batchSize - errorSize));
            progressInfo.setFail(fail + errorSize);
            progressInfo.setRemain(remain - batchSize);
            appCache.put("cache_bankreport_key", progressInfo);
            // The task id comes from the same cache. The percent is (success + fail) * 100 / total
            // in integer math, so the example reports 70. total must be above zero or the division
            // throws.
            String floatingTaskId = appCache.get("platformTaskInfo", String.class);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, (progressInfo.getSuccess() + progressInfo.getFail()) * 100 / progressInfo.getTotal(), "", null);
        }
    }

    /**
     * 设置报盘错误支付错误信息
     *
     * @param errorDTOS 错误信息
     */
    public static void setErrorPayDetailInfo(List<BankOfferExportErrorDTO> errorDTOS) {
        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(errorDTOS)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Chunks of 2000 keep each "in" filter bounded. Each chunk is queried, filled and saved
        // before the next one starts.
        List<List<BankOfferExportErrorDTO>> splitBankOfferExportErrorList = SWCListUtils.split(errorDTOS, 2000);
        for (List<BankOfferExportErrorDTO> split : splitBankOfferExportErrorList) {
            // For duplicate ids only the first DTO is kept, so a later DTO with the same id gets
            // no row details.
            Map<Long, BankOfferExportErrorDTO> dtoMap = split.stream().collect(Collectors.toMap(BankOfferExportErrorDTO::getId, data -> data, (o1, o2) -> o1));
            QFilter filter = new QFilter("id", "in", dtoMap.keySet());
            // Rows whose ids are no longer found are absent from the result, so their DTOs keep
            // only the id and message.
            DynamicObject[] query = helper.query(String.join(",", getPayDetailErrorFieldList()), new QFilter[]{filter});
            for (DynamicObject payDetail : query) {
                BankOfferExportErrorDTO dto = dtoMap.get(payDetail.getLong("id"));
                // Copies display details into the DTOs that isNotSamePayCurrency, isSameFileName,
                // isLargeLimitAmount and getFiledLengthErrorDTO create with only an id and a
                // message.
                setErrorDTO(dto, payDetail);
                //如果报盘日志为空则报盘状态为未导出，否则，报盘状态为失效
                long bankOfferLogId = payDetail.getLong("bankofferlog.id");
                if (bankOfferLogId == 0) {
                    payDetail.set("bankofferstatus", BankOfferEnum.UNDEXPORT.getCode());
                } else {
                    payDetail.set("bankofferstatus", BankOfferEnum.INVALIDED.getCode());
                }
            }
            // Saves the status changes of the whole chunk in one call.
            helper.update(query);
        }
    }

    /**
     * 报盘取数配置map，id为key
     *
     * @param ids 配置id
     * @return id与配置
     */
    public static Map<String, DynamicObject> getCustomDataMap(List<Long> ids) {
        // Keys are ids as strings, and each row carries its number and fetch path. Ids missing
        // from the table are simply absent from the map.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferfetchcfg");
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection query = helper.queryOriginalCollection("id,number,fetchpath", new QFilter[]{filter});
        return query.stream().collect(Collectors.toMap(data -> data.getString("id"), data -> data));
    }

    /**
     * 报盘取数配置名称map，id为key
     *
     * @param ids 配置id
     * @return id与名称
     */
    public static Map<String, String> getCustomNameMap(List<Long> ids) {
        // Same lookup as getCustomDataMap, but returns only names, keyed by id string.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferfetchcfg");
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection query = helper.queryOriginalCollection("id,name", new QFilter[]{filter});
        return query.stream().collect(Collectors.toMap(data -> data.getString("id"), data -> data.getString("name")));
    }

    /**
     * 已启用的报盘取数配置id
     *
     * @param ids 配置id
     * @return 已启用的id
     */
    public static Set<Long> getCustomEnableSet(List<Long> ids) {
        // Returns only the ids whose enable field is "1", as Long values, so callers test
        // membership against their original ids.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferfetchcfg");
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection query = helper.queryOriginalCollection("id,name", new QFilter[]{filter});
        return query.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 收款币种不匹配时记录错误并返回true
     */
    public static boolean isNotSamePayCurrency(DynamicObject currency, DynamicObject payCurrency, DynamicObject payDetail, List<BankOfferExportErrorDTO> errorDTOS) {
        // Compares record ids, not names, and both objects must be non-null. On a mismatch the
        // message lists the pay detail's currency first and the template's currency second.
        Long currencyId = currency.getLong("id");
        Long payCurrencyId = payCurrency.getLong("id");
        if (currencyId.equals(payCurrencyId)) {
            return false;
        }
        String currencyName = currency.getString("name");
        String payCurrencyName = payCurrency.getString("name");
        String errorMsg = ResManager.loadKDString("发放明细的收款币种（{0}）与报盘模板适用币种（{1}）不一致，文件导出失败。", "BankOfferHelper_92", "swc-hsas-business",
                new Object[]{payCurrencyName, currencyName});
        // The DTO holds only the id and message here; setErrorPayDetailInfo fills the rest later.
        BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail.getLong("id"));
        errorDTOS.add(errorDTO);
        return true;
    }

    /**
     * 存在值不唯一的文件名或表头字段时记录错误并返回true
     */
    public static boolean isSameFileName(List<String> errorFiledList, List<Long> idList, List<BankOfferExportErrorDTO> errorDTOS) {
        // An empty list means all values were unique, so nothing is recorded.
        if (errorFiledList.isEmpty()) {
            return false;
        }
        // Field keys become display names through getAllFieldToNameMap, which covers both tag keys
        // and mapped query paths such as "caltask.country".
        List<String> list = errorFiledList.stream().map(err -> getAllFieldToNameMap().get(err)).collect(Collectors.toList());
        // The resource text keeps its {0}, which MessageFormat then fills with the comma-joined
        // names. Each id in idList gets its own DTO with this same message.
        String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}：值不唯一，导致文件名或表头信息生成失败，文件导出失败。",
                "BankOfferExportService_0", "swc-hsas-business", new Object[0]), String.join(",", list));
        for (Long id : idList) {
            BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, id);
            errorDTOS.add(errorDTO);
        }
        return true;
    }

    /**
     * 收款金额大于单个金额上限时记录错误并返回true
     */
    public static boolean isLargeLimitAmount(BigDecimal limitAmount, BigDecimal payAmount, DynamicObject payDetail, List<BankOfferExportErrorDTO> errorDTOS) {
        // Equal amounts pass. For example, a limit of 5000 with a payment of 5000.00 returns
        // false, and 5000.01 returns true.
        if (limitAmount.compareTo(payAmount) >= 0) {
            return false;
        }
        // String.format with no arguments returns the loaded text as it is.
        String errorMsg = String.format(ResManager.loadKDString("报盘明细收款金额大于单个金额上限，文件导出失败。", "BankOfferHelper_83", "swc-hsas-business",
                new Object[0]));
        BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail.getLong("id"));
        errorDTOS.add(errorDTO);
        return true;
    }

    /**
     * 记录付款银行错误：无付款信息且不导出时，或付款银行类别未指定报盘模板时
     */
    public static void isNotSamePayBank(Boolean isNoAcctExport, DynamicObject payDetail, List<BankOfferExportErrorDTO> errorDTOS) {
        // The defaults of 0 and a blank name cover a pay detail with no paying bank or no bank
        // category.
        Long payBankCateId = 0L;
        String payBankCateName = " ";
        DynamicObject agentPayBankObject = payDetail.getDynamicObject("agentpaybank");
        if (agentPayBankObject != null) {
            DynamicObject bankCate = agentPayBankObject.getDynamicObject("bank_cate");
            if (bankCate != null) {
                payBankCateId = bankCate.getLong("id");
                payBankCateName = bankCate.getString("name");
            }
        }
        // isNoAcctExport is unboxed, so it must not be null. With no category and no-account
        // export off, the row is reported as not exported. Every other case, including a missing
        // category with the flag on, gets the missing-template message with the blank name.
        if (!isNoAcctExport && payBankCateId == 0L) {
            String errorMsg = ResManager.loadKDString("本次报盘不导出无付款信息的发放明细。", "BankOfferHelper_89",
                    "swc-hsas-business", new Object[]{payBankCateName});
            BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail.getLong("id"));
            // Unlike the currency and limit checks, this fills the DTO with row details at once
            // from the loaded pay detail.
            setErrorDTO(errorDTO, payDetail);
            errorDTOS.add(errorDTO);
            return;
        }
        String errorMsg = ResManager.loadKDString("发放明细的付款银行类别（{0}）未指定银行报盘模板，导出失败。", "BankOfferHelper_86",
                "swc-hsas-business", new Object[]{payBankCateName});
        BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail.getLong("id"));
        setErrorDTO(errorDTO, payDetail);
        errorDTOS.add(errorDTO);
    }

    /**
     * 记录拆分代发错误
     */
    public static void isSplitProxyError(String errorMsg, DynamicObject payDetail, List<BankOfferExportErrorDTO> errorDTOS) {
        // The caller builds the message, and the DTO gets row details at once, as in
        // isNotSamePayBank.
        BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail.getLong("id"));
        setErrorDTO(errorDTO, payDetail);
        errorDTOS.add(errorDTO);
    }

    /**
     * 银行报盘导出表体明细部分默认值填充
     */
    public static List<Object[]> getBankOfferTplDetailEntData() {
        // Builds three default body rows: person name, pay amount and bank card number. Each is a
        // ten-element array read by position. The rows differ in display name and source field,
        // and only the amount row has TRUE in the ninth position.
        List<Object[]> list = new ArrayList<>(3);
        String name = ResManager.loadKDString("姓名", "BankOfferHelper_12", "swc-hsas-business", new Object[0]);
        Object[] one = {name, "2", name, "salaryfilehis.person.name", "hsas_bankofferexport", 0, null, EMPTY, Boolean.FALSE, Boolean.FALSE};
        String amount = ResManager.loadKDString("收款金额", "BankOfferHelper_35", "swc-hsas-business", new Object[0]);
        Object[] two = {amount, "2", amount, "payamount", "hsas_bankofferexport", 0, null, EMPTY, Boolean.TRUE, Boolean.FALSE};
        String bankAccount = ResManager.loadKDString("银行账号", "BankOfferHelper_48", "swc-hsas-business", new Object[0]);
        Object[] three = {bankAccount, "2", bankAccount, "perbankcard.bankcardnum", "hsas_bankofferexport", 0, null, EMPTY, Boolean.FALSE, Boolean.FALSE};
        list.add(one);
        list.add(two);
        list.add(three);
        return list;
    }

    public static boolean isNotRightFiledLength(String payDetailValue, String filedValue, String fieldName, int filedLength,
                                                StringBuilder errorMsg) {
        // Measures with length(), so double-width characters count 2. For example, with a limit of
        // 10, "张三ABC" counts 7 and passes, while a six-character Chinese name counts 12 and fails.
        // A null or empty value counts 0. A failure only appends to errorMsg;
        // getFiledLengthErrorDTO builds the DTO.
        if (filedLength >= length(payDetailValue)) {
            return false;
        }
        String msg = ResManager.loadKDString("报盘明细字段“{0}”的字段来源“{1}”值长度超过模板限制“{2}”。",
                "BankOfferHelper_62", "swc-hsas-business", new Object[]{fieldName,
                        filedValue, String.valueOf(filedLength)});
        errorMsg.append(msg);
        return true;
    }

    /**
     * 值为null或空时追加错误信息并返回true，否则返回false
     *
     * @param payDetailValue 字段值
     */
    public static boolean isNull(Object payDetailValue, String fieldName, String filedValue, StringBuilder errorMsg) {
        // On failure only the builder grows, so several field checks can add messages before one
        // error DTO is built.
        if (payDetailValue != null && SWCStringUtils.isNotEmpty(payDetailValue.toString())) {
            return false;
        }
        String msg = ResManager.loadKDString("报盘明细字段“{0}”的字段来源“{1}”值不能为空。", "BankOfferHelper_82",
                "swc-hsas-business", new Object[]{fieldName, filedValue});
        errorMsg.append(msg);
        return true;
    }

    public static void getFiledLengthErrorDTO(StringBuilder errorMsg, Long payDetailId, List<BankOfferExportErrorDTO> errorDTOS) {
        // Adds the closing sentence and turns everything gathered in errorMsg into a single DTO,
        // so it belongs after all field checks of one pay detail. The builder is changed in place.
        errorMsg.append(ResManager.loadKDString("文件导出失败。", "BankOfferHelper_63",
                "swc-hsas-business", new Object[0]));
        BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg.toString(), payDetailId);
        errorDTOS.add(errorDTO);
    }

    /**
     * Creates a DTO with only an id and a message; row details come from setErrorDTO or
     * setErrorPayDetailInfo.
     */
    private static BankOfferExportErrorDTO getErrorDTO(String errorMsg, Long id) {
        BankOfferExportErrorDTO dto = new BankOfferExportErrorDTO();
        dto.setId(id);
        dto.setErrorMsg(errorMsg);
        return dto;
    }

    /**
     * 将支付明细信息写入错误信息
     */
    private static void setErrorDTO(BankOfferExportErrorDTO dto, DynamicObject payDetail) {
        // Reads dotted paths, so payDetail must hold these referenced properties. The amount is
        // kept as text and the payroll date as a Date, which getData formats later.
        String personName = payDetail.getString("salaryfilehis.person.name");
        String empNumber = payDetail.getString("salaryfilehis.person.number");
        String salaryFileHisNumber = payDetail.getString("salaryfilehis.number");
        String orgName = payDetail.getString("org.name");
        String adminorgName = payDetail.getString("adminorg.name");
        String empgroupName = payDetail.getString("empgroup.name");
        String companyName = payDetail.getString("company.name");
        String departmentName = payDetail.getString("department.name");
        String positionName = payDetail.getString("position.name");
        String jobName = payDetail.getString("job.name");
        String laborreltypeName = payDetail.getString("laborreltype.name");
        String laborrelstatusName = payDetail.getString("laborrelstatus.name");
        String calTaskNumber = payDetail.getString("caltask.number");
        String payrollGroupName = payDetail.getString("payrollgroup.name");
        Date payrollDate = payDetail.getDate("payrolldate");
        String salaryItemName = payDetail.getString("salaryitem.name");
        String payCurrencyName = payDetail.getString("paycurrency.name");
        String payAmount = payDetail.getString("payamount");
        String payTypeName = payDetail.getString("paytype.name");
        String paySubjectHisName = payDetail.getString("paysubjecthis.name");
        dto.setPersonName(personName);
        dto.setEmpNumber(empNumber);
        dto.setSalaryFileNumber(salaryFileHisNumber);
        dto.setOrgName(orgName);
        dto.setAdminorgName(adminorgName);
        dto.setEmpgroupName(empgroupName);
        dto.setCompanyName(companyName);
        dto.setDepartmentName(departmentName);
        dto.setPositionName(positionName);
        dto.setJobName(jobName);
        dto.setLaborreltypeName(laborreltypeName);
        dto.setLaborrelstatusName(laborrelstatusName);
        dto.setCalTaskNumber(calTaskNumber);
        dto.setPayrollGroupName(payrollGroupName);
        dto.setPayrollDate(payrollDate);
        dto.setSalaryItemName(salaryItemName);
        dto.setPayCurrencyName(payCurrencyName);
        dto.setPayAmount(payAmount);
        dto.setPayType(payTypeName);
        dto.setPaySubjectHisName(paySubjectHisName);
    }

    /**
     * 汉字按两个字节、数字字母按一个字节
     */
    public static int length(String value) {
        int valueLength = 0;
        if (SWCStringUtils.isEmpty(value)) {
            return valueLength;
        }
        // Works one char at a time: anything from U+0391 to U+FFE5 (Greek, CJK, full-width forms)
        // adds 2 and everything else adds 1, so "工资ab" counts 6. A character outside the basic
        // plane is two surrogate chars inside that range and counts 4.
        String chinese = "[\u0391-\uFFE5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        return valueLength;
    }

    public static String getTabString(int fieldLength, int maxLength) {
        // Pads a field to column ceil(maxLength/8)*8 with tabs. For example, maxLength 20 rounds
        // to 24, so a field of 5 gets ceil(19/8)=3 tabs, a field of 20 gets 1 and a field of 24
        // gets none. A negative count adds no tabs.
        double maxTabNum = Math.ceil(maxLength / 8.0F);
        int fieldTabNum = (int) Math.ceil((float) ((maxTabNum * 8.0) - fieldLength) / 8.0F);
        StringBuilder tabString = new StringBuilder();
        for (int i = 0; i < fieldTabNum; i++) {
            tabString.append('\t');
        }
        return tabString.toString();
    }

    public static String fmtMicrometer(String text) {
        // text must be a decimal number or BigDecimal throws. Grouping follows the JVM's default
        // locale.
        BigDecimal bigDecimal = new BigDecimal(text);
        NumberFormat numberInstance = DecimalFormat.getNumberInstance();
        // Setting the minimum fraction digits to the scale keeps every given decimal. For example,
        // "8000000.00" gives "8,000,000.00" in a comma-grouping locale, and "5" gives "5".
        numberInstance.setMinimumFractionDigits(bigDecimal.scale());
        return numberInstance.format(bigDecimal);
    }

    public static String swallowField(String filedValue, String fixWay, int fieldLength, String fixContent) {
        StringBuilder builder = new StringBuilder();
        // fixWay "1" or "3" pads on the left; any other value pads on the right. The pad width is
        // fieldLength minus length(), so "123" padded to 6 with "0" on the left gives "000123",
        // and "张三" padded to 6 gets two pad characters. A value already at or over fieldLength
        // gets no padding and is not cut. A multi-character fixContent repeats and is truncated,
        // so width 3 with "ab" gives "aba".
        if ("1".equals(fixWay) || "3".equals(fixWay)) {
            String swallowFiled = StringUtils.leftPad(EMPTY, fieldLength - length(filedValue), fixContent);
            builder.append(swallowFiled);
            builder.append(filedValue);
        } else {
            String swallowFiled = StringUtils.rightPad(EMPTY, fieldLength - length(filedValue), fixContent);
            builder.append(filedValue);
            builder.append(swallowFiled);
        }
        return builder.toString();
    }

    /**
     * Serializes the whole workbook in memory, uploads it as an attachment and returns its full
     * URL. It does not close wb; the caller does.
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            fileName = fileName + EXCEL_SUFFIX;
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            // A random UUID in the storage path keeps uploads that share a file name apart.
            String list = UUID.randomUUID().toString();
            String pathParam = FileNameUtils.getAttachmentFileName(
                    requestContext.getTenantId(), requestContext.getAccountId(), list, fileName);
            FileItem item = new FileItem(fileName, pathParam, inStream);
            String path = fileService.upload(item);
            String attachmentFullUrl = UrlService.getAttachmentFullUrl(path);
            return attachmentFullUrl;
        } catch (Exception e) {
            logger.error("get errorExcel fail:", e);
            logger.info("get errorExcel fail {}", e.getMessage());
            return EMPTY;
        } finally {
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    public static String[] getFiledName(final Object obj) {
        // Returns the fields declared on the object's own class only, without inherited ones but
        // with statics such as serialVersionUID. The order is whatever reflection returns, which
        // the JVM does not guarantee.
        Field[] fields = obj.getClass().getDeclaredFields();
        String[] fieldNames = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fieldNames[i] = fields[i].getName();
        }
        return fieldNames;
    }

    public static Object getFieldValueByName(String fieldName, Object obj) {
        try {
            // Derives the getter name by capitalizing the first letter, so "payAmount" becomes
            // getPayAmount, and only public no-argument getters are found. A missing getter or any
            // invocation error is logged and gives null, so callers cannot tell a failure from a
            // null property.
            String firstLetter = fieldName.substring(0, 1).toUpperCase();
            String getter = "get" + firstLetter + fieldName.substring(1);
            Method method = obj.getClass().getMethod(getter);
            Object value = method.invoke(obj);
            return value;
        } catch (Exception e) {
            logger.info("get fieldValue reflex fail {}", e.getMessage());
            return null;
        }
    }

    public static void errorExcelExport(List<BankOfferExportErrorDTO> allErrorDTOS, String recordId) {
        // Turns the DTOs into maps, builds the layout from the column-title map, streams the rows
        // into an SXSSF workbook, uploads it, and stores the URL in this record's cache under
        // failDetailUrl.
        if (CollectionUtils.isEmpty(allErrorDTOS)) {
            return;
        }
        String excelUrl = null;
        ExportResult exportResult = new ExportResult(0);
        List<Long> payDetailIds = new ArrayList<>(10);
        allErrorDTOS.forEach(dto -> payDetailIds.add(dto.getId()));
        // The file name ends with today's date as yyyyMMdd.
        String now = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        // 文件名
        String fileName = MessageFormat.format(ResManager.loadKDString("导出报盘失败详情_{0}", "BankOfferTpl_16",
                "swc-hsas-formplugin", new Object[0]), now);
        Map<String, Object> param = new HashMap<>(16);
        // An empty DTO, the file name and the column-title map go to generateErrorWb, which
        // returns the layout, including the streaming row window.
        param.put("errorDTO", new BankOfferExportErrorDTO());
        param.put("filename", fileName);
        param.put("fieldNameMap", BankOfferHelper.getPayDetailErrorDTOFieldMap());
        WorkbookInfo workbookInfo = WorkbookBankOfferDeclareExport.generateErrorWb(param);
        List<?> data = getData(allErrorDTOS);
        // SXSSF keeps only the window's rows in memory and flushes older ones, so rows are written
        // once, in order.
        Workbook wb = new SXSSFWorkbook(workbookInfo.getRowAccessWindowSize());
        // The anonymous subclass is a plain PageBatchDataProvider that holds the row maps built by
        // getData.
        ExcelHelper.writeData(wb, workbookInfo, new PageBatchDataProvider() {
        }.addData(data), exportResult, new ArrayList<>(), true);
        try {
            // An IOException leaves excelUrl null, and that null is still stored below.
            excelUrl = BankOfferHelper.writeFile(wb, fileName);
        } catch (IOException e) {
            logger.info("get export excel write fail {}", e.getMessage());
        }
        try {
            // The cache name follows SWC_BANKOFFER_<recordId>, the same scope the export uses for
            // this record. A failure here is only logged.
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
            appCache.put("failDetailUrl", excelUrl);
        } catch (Exception e) {
            logger.info("get export excel fail {}", e.getMessage());
        } finally {
            try {
                // Closing in finally releases the workbook whatever the outcome of the cache
                // write.
                wb.close();
            } catch (Exception e) {
                logger.error("Template file close fail when newWorkbook", e);
            }
        }
    }

    public static List<?> getData(List<BankOfferExportErrorDTO> allErrorDTOS) {
        // Builds one map per DTO, keyed by property name to match the keys of
        // getPayDetailErrorDTOFieldMap. Null properties are left out of the map.
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Property names are read once, from a fresh DTO, and reused for every row.
        String[] filedNameArr = BankOfferHelper.getFiledName(new BankOfferExportErrorDTO());
        for (BankOfferExportErrorDTO errorDTO : allErrorDTOS) {
            Map<String, Object> dataMap = new HashMap<>(16);
            for (String filedName : filedNameArr) {
                // id and serialVersionUID are not output as columns.
                if ("id".equals(filedName) || "serialVersionUID".equals(filedName)) {
                    continue;
                }
                Object fieldValue = BankOfferHelper.getFieldValueByName(filedName, errorDTO);
                if (null != fieldValue) {
                    // payrollDate is the only Date, turned into yyyy-MM-dd text, and calCount
                    // becomes a string. The cast fails if the property's type changes.
                    if ("payrollDate".equals(filedName)) {
                        Date date = (Date) fieldValue;
                        dataMap.put(filedName, SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
                    } else if ("calCount".equals(filedName)) {
                        dataMap.put(filedName, String.valueOf(fieldValue));
                    } else {
                        dataMap.put(filedName, fieldValue);
                    }
                }
            }
            dataList.add(dataMap);
        }
        return dataList;
    }

    /**
     * 周期类型、支付形式字段值转为显示名称
     */
    public static String FieldStringToName(String field, String value) {

        String str = EMPTY;
        // periodcategory "1" and "0" become localized period names, and any other value becomes an
        // empty string. paytype is resolved through SWCBaseDataSummaryHelper, and any other field
        // returns the value unchanged.
        if ("periodcategory".equals(field)) {
            if ("1".equals(value)) {
                str = ResManager.loadKDString("固定核算周期", "BankOfferHelper_77", "swc-hsas-business", new Object[0]);
            } else if ("0".equals(value)) {
                str = ResManager.loadKDString("临时核算周期", "BankOfferHelper_78", "swc-hsas-business", new Object[0]);
            }
        } else if ("paytype".equals(field)) {
            str = SWCBaseDataSummaryHelper.getPaymethod(value);
        } else {
            str = value;
        }
        return str;
    }

    public static RoundingMode getRoundingMode(long dataRoundId) {
        // Only ids 1010, 1020 and 1030 are recognized; every other id, including 0, falls back to
        // HALF_UP. For 2.345 at two places these give 2.35, 2.34 and 2.35.
        if (dataRoundId == 1010L) {
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        } else {
            return RoundingMode.HALF_UP;
        }
    }

    public static Map<String, String> getSeparateDropDownMap() {
        // Keys are dropdown codes. "3" and "5" both give an empty separator, and "4" gives a
        // single space.
        Map<String, String> map = new HashMap<>(16);
        map.put("0", "|");
        map.put("1", ",");
        map.put("2", ";");
        map.put("3", "");
        map.put("4", " ");
        map.put("5", EMPTY);
        return map;
    }

    public static Object getPayDetailValueString(Object payDetailObjValue, String fieldSelect, DynamicObject payDetail) {
        // Returns a BigDecimal for amounts and a String otherwise, with an empty string for null
        // input.
        String payDetailValue = EMPTY;
        // 日期格式化
        if (payDetailObjValue instanceof Date) {
            // payrolldate drops the day (yyyy-MM). STARTDATE and ENDDATE are formatted by
            // SWCInteDateTimeUtil against that field of hsas_calpayrolltask, and other dates
            // become yyyy-MM-dd.
            if ("payrolldate".equals(fieldSelect)) {
                payDetailValue = SWCDateTimeUtils.format((Date) payDetailObjValue, "yyyy-MM");
            } else if ("STARTDATE".equals(fieldSelect) || "ENDDATE".equals(fieldSelect)) {
                payDetailValue = SWCInteDateTimeUtil.formatDate("hsas_calpayrolltask", fieldSelect, (Date) payDetailObjValue);
            } else {
                payDetailValue = SWCDateTimeUtils.format((Date) payDetailObjValue, "yyyy-MM-dd");
            }
        } else if (payDetailObjValue instanceof BigDecimal) {
            // 设置金额精度
            BigDecimal bigDecimal = (BigDecimal) payDetailObjValue;
            // Amount fields take the decimal places of their currency on this pay detail and the
            // rounding of the salary item's data round. For example, a pay amount of 1234.565 with
            // precision 2 becomes 1234.56 with round id 1020 and 1234.57 with 1010.
            String amountPrecision = getAmountPrecisionMap().get(fieldSelect);
            if (SWCStringUtils.isNotEmpty(amountPrecision)) {
                long dataRoundId = payDetail.getLong("salaryitem.dataround.id");
                bigDecimal = bigDecimal.setScale(payDetail.getInt(amountPrecision), getRoundingMode(dataRoundId));
            } else {
                // Other decimals only lose trailing zeros, so 12.500 becomes 12.5.
                bigDecimal = bigDecimal.stripTrailingZeros();
            }
            return bigDecimal;
        } else if (payDetailObjValue != null) {
            payDetailValue = payDetailObjValue.toString();
            // Codes for period category and pay type become display names; other fields keep their
            // text.
            payDetailValue = BankOfferHelper.FieldStringToName(fieldSelect, payDetailValue);
        }
        return payDetailValue;
    }

}
