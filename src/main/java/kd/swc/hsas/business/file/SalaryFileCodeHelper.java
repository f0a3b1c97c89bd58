/*
 * Gives salary files whose number is null or empty a number from the platform code rule for the
 * salary file entity. refresh loads those files and gathers every number already stored. It then
 * draws a number per file, redrawing while the drawn number is taken, and saves all files in one
 * update. Finally it stores the list of new numbers in an app cache region; clear removes that
 * entry.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资档案编号：为没有编号的档案按编码规则补齐编号
 */
public class SalaryFileCodeHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileCodeHelper.class);

    private static final String ENTITY = "hsas_salaryfile";

    private static final String CACHE_REGION = "hsas_salaryfile_code";

    /**
     * 补号分配出的编号，记录到清理前供核对
     */
    private static final String CACHE_KEY_ALLOCATED = "allocatedNumbers";

    private SalaryFileCodeHelper() {
    }

    /**
     * 为编号为空的薪资档案生成编号，跳过已被使用的编号
     */
    public static void refresh() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        QFilter emptyFilter = QFilter.isNull("number");
        // Null and empty string are both treated as "no number".
        emptyFilter.or("number", "=", "");
        DynamicObject[] files = helper.query("id,number,employee", new QFilter[] {emptyFilter});
        if (files.length == 0) {
            return;
        }
        // Reads the number of every file, including those still empty, to build the set of taken
        // numbers.
        DynamicObjectCollection allFiles = helper.queryOriginalCollection("number", new QFilter[0]);
        Set<String> usedNumbers = new HashSet<>(allFiles.size());
        for (DynamicObject file : allFiles) {
            usedNumbers.add(file.getString("number"));
        }
        List<String> allocated = new ArrayList<>(files.length);
        for (DynamicObject file : files) {
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ENTITY, file, null);
            String number = CodeRuleServiceHelper.getNumber(codeRule, file);
            // An empty result from the code rule ends the loop and is assigned as is; otherwise
            // drawing repeats until an unused number comes back.
            while (SWCStringUtils.isNotEmpty(number) && usedNumbers.contains(number)) {
                number = CodeRuleServiceHelper.getNumber(codeRule, file);
            }
            // Adding each new number makes later files in the same run skip it too.
            usedNumbers.add(number);
            allocated.add(number);
            file.set("number", number);
        }
        helper.update(files);
        ISWCAppCache cache = SWCAppCache.get(CACHE_REGION);
        // Each refresh overwrites the entry, so it holds only the numbers from the latest run.
        cache.put(CACHE_KEY_ALLOCATED, allocated);
        LOGGER.info("SalaryFileCodeHelper.refresh...count= {}", files.length);
    }

    /**
     * 清理补号记录
     */
    public static void clear() {
        SWCAppCache.get(CACHE_REGION).remove(CACHE_KEY_ALLOCATED);
    }
}
