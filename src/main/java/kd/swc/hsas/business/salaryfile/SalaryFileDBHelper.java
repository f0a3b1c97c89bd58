/*
 * Looks up the records linked to salary files, using hand-built SQL and filtered entity queries.
 * The two SQL methods left-join the salary file table to its current-version pay setting and
 * item-group config, plus either the salary structure or the position relation table. Both read
 * each result row through small helpers that skip SQL nulls and log read errors instead of
 * throwing. The batch method gathers ids per entity key into lists, while the single-file method
 * keeps one id per key. The duplicate check runs a separate entity query, and the one shared
 * instance comes from a nested holder class.
 */
package kd.swc.hsas.business.salaryfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

public class SalaryFileDBHelper {

    private SalaryFileDBHelper() {

    }

    /**
     * Holder class: the JVM initializes it only on the first getInstance call, so the single
     * instance is built lazily and exactly once without explicit locking.
     */
    private static class load {
        private static SalaryFileDBHelper SALARY_FILE_DB = new SalaryFileDBHelper();
    }

    /**
     * 获取文件管理实例
     * 
     * @return
     */
    public static SalaryFileDBHelper getInstance() {
        return load.SALARY_FILE_DB;
    }

    private static final Log LOG = LogFactory.getLog(SalaryFileDBHelper.class);

    /**
     * 批量查询与薪酬档案相关联的单据，包括薪酬档案，薪酬方案，薪资结构，薪资项目配置，查询后塞入对应的map中，不存在的不放
     * 
     * 
     * @param salaryFileIds 薪酬档案ids
     * @return
     */
    public Map<String, List<Long>> queryRelatedSalaryFileDataBySalaryFileIds(List<Long> salaryFileIds) {
        // 1.格式化sql
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT");

        // select
        sql.append(" SALARYFILE.FID salaryfileid,  PAYSETTING.FID paysettingid, SALARYSTRU.FID salarystruid, ITEMGRPCFG.FID itemgrpcfgid");

        // 从tab1
        sql.append(" FROM T_HSAS_SALARYFILE SALARYFILE");

        // 左连tab2
        sql.append(" LEFT JOIN T_HSAS_PAYSETTING PAYSETTING ON PAYSETTING.FSALARYFILEID = SALARYFILE.FID  AND PAYSETTING.FISCURRENTVERSION  = '1' ");

        // 左连tab3
        sql.append(" LEFT JOIN T_HSAS_SALARYSTRU SALARYSTRU ON SALARYSTRU.FSALARYFILEID = SALARYFILE.FID");

        // 左连tab4
        sql.append(" LEFT JOIN T_HSAS_ITEMGRPCFG ITEMGRPCFG ON ITEMGRPCFG.FSALARYFILEID = SALARYFILE.FID  AND ITEMGRPCFG.FISCURRENTVERSION  = '1'");

        // where
        sql.append(" WHERE SALARYFILE.FID IN (?");
        // The opening "(?" already covers the first id, so size-1 more placeholders are appended;
        // for 3 ids the clause becomes "IN (?, ?, ?)". The list must hold at least one id so that
        // the first placeholder gets a value.
        int size = salaryFileIds.size();
        for (int i = 1; i < size; i++) {
            sql.append(", ?");
        }
        sql.append(" )");
        // sql结束

        // 2.格式化入参
        List<Object> paramList = new ArrayList<>(10);
        // Parameters are bound in list order, which is the same order the placeholders were
        // written, so each id lands in its own slot.
        paramList.addAll(salaryFileIds);
        Object[] params = paramList.toArray();

        // 3.传入参数并执行sql
        Map<String, List<Long>> datas = (Map<String, List<Long>>)SWCDbUtil.query(
            SWCConstants.SWC_ROUETE, sql.toString(), params, new ResultSetHandler<Map<String, List<Long>>>() {

                // Every result row is one combination from the joins, and the salary structure
                // join has no version condition, so one file can produce several rows. Ids are
                // appended per row without deduplication, so the same pay setting or config id can
                // appear more than once in its list.
                public Map<String, List<Long>> handle(ResultSet rs) throws Exception {
                    Map<String, List<Long>> datas = new HashMap<>();

                    List<Long> paySettingIds = new ArrayList<>(10);
                    List<Long> salaryStruIds = new ArrayList<>(10);
                    List<Long> itemgrpcfgIds = new ArrayList<>(10);

                    while (rs.next()) {
                        addInputPkIdList(paySettingIds, "paysettingid", rs);
                        addInputPkIdList(salaryStruIds, "salarystruid", rs);
                        addInputPkIdList(itemgrpcfgIds, "itemgrpcfgid", rs);
                    }

                    // The salary file key takes the caller's input list itself, not ids read from
                    // the rows. It is therefore present whenever the input is non-empty, even for
                    // ids that matched no row.
                    inputIntoDatasMap("hsas_salaryfile", datas, salaryFileIds);
                    inputIntoDatasMap("hsas_paysetting", datas, paySettingIds);
                    inputIntoDatasMap("hsas_salarystru", datas, salaryStruIds);
                    inputIntoDatasMap("hsas_itemgrpcfg", datas, itemgrpcfgIds);
                    return datas;
                }
            });

        // 4.处理结果,返回
        return datas;
    }

    /**
     * 根据档案ID查询与档案关联的数据ID，包括薪酬方案，薪资项目配置，任职关系，不存在的表ID则不放
     * 
     * @param salaryFileId 档案Id
     * @return 与档案相关的单据数据
     */
    public Map<String, Long> queryAllSalaryFileRelatedPkId(Long salaryFileId) {
        // 1.格式化sql
        StringBuilder sql = new StringBuilder();

        // select
        sql.append("SELECT ");
        sql.append(" PAYSETTING.FID paysettingid,  ITEMGRPCFG.FID itemgrpcfgid, EMPPOSORGREL.FID empposorgrelid ");

        // 从tab1
        sql.append(" FROM T_HSAS_SALARYFILE SALARYFILE");

        // 左连tab2
        sql.append(" LEFT JOIN T_HSAS_PAYSETTING PAYSETTING ON PAYSETTING.FSALARYFILEID = SALARYFILE.FID  AND PAYSETTING.FISCURRENTVERSION  = '1' ");

        // 左连tab3
        sql.append(" LEFT JOIN T_HSAS_ITEMGRPCFG ITEMGRPCFG ON ITEMGRPCFG.FSALARYFILEID = SALARYFILE.FID  AND ITEMGRPCFG.FISCURRENTVERSION  = '1' ");

        // 左连tab4
        sql.append(" LEFT JOIN T_HSAS_EMPPOSORGREL EMPPOSORGREL ON EMPPOSORGREL.FSALARYFILEID = SALARYFILE.FBOID ");

        // where
        sql.append(" WHERE SALARYFILE.FID = ?");
        // sql结束


        return (Map<String, Long>)SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql.toString(),
            new Object[] {salaryFileId}, new ResultSetHandler<Map<String, Long>>() {

                // The file id is unique, but the joins can still return several rows. Because map
                // puts overwrite, the last non-null value seen for each key is the one returned.
                // The position relation is joined on the file's FBOID column rather than FID.
                public Map<String, Long> handle(ResultSet rs) throws Exception {
                    Map<String, Long> result = new HashMap<>();

                    while (rs.next()) {
                        putValueIfNotEmpty(result, rs, "paysettingid", "hsas_paysetting");
                        putValueIfNotEmpty(result, rs, "itemgrpcfgid", "hsas_itemgrpcfg");
                        putValueIfNotEmpty(result, rs, "empposorgrelid", "hsas_empposorgrel");
                    }

                    return result;
                }
            });
    }

    /**
     * 往目标结果map中添加键值，当且仅当查询的结果不为空
     * 
     * @param result 结果map
     * @param rs 查询到的单行结果
     * @param fieldKey 目标结果字段
     * @param mapKey 目标结果map的键
     */
    private void putValueIfNotEmpty(Map<String, Long> result, ResultSet rs, String fieldKey, String mapKey) {
        try {
            // getObject is checked first because getLong returns 0 for SQL NULL; without this
            // check an unmatched left join would be stored as id 0.
            if (null != rs.getObject(fieldKey)) {
                result.put(mapKey, rs.getLong(fieldKey));
            }
        } catch (SQLException e) {
            // A read failure is only logged and the key is left out. Callers cannot tell this
            // apart from "no linked record".
            LOG.error(e);
        }
    }

    /**
     * 往pkId列表添入查询到的内容
     * 
     * @param pkIds 要添入查询结果的列表
     * @param dbFieldId 要查询的字段Id
     * @param rs 查询到的单行结果
     */
    private void addInputPkIdList(List<Long> pkIds, String dbFieldId, ResultSet rs) {
        try {
            if (null != rs.getObject(dbFieldId)) {
                // The same null-versus-0 distinction as putValueIfNotEmpty: only real ids are
                // appended.
                pkIds.add(rs.getLong(dbFieldId));
            }
        } catch (SQLException e) {
            LOG.error(e);
        }
    }

    /**
     * 往datas中塞入pkids
     * 
     * @param entityId 待填入结果的键
     * @param datas 待填入的map
     * @param pkIds 待填入的pkid
     */
    private void inputIntoDatasMap(String entityId, Map<String, List<Long>> datas, List<Long> pkIds) {
        // Empty lists are not stored, so callers test for the key's presence rather than for an
        // empty list.
        if (!pkIds.isEmpty()) {
            datas.put(entityId, pkIds);
        }
    }

    /***
     * 验证人员的薪酬档案是否重复
     * @param personId
     * @param orgId
     * @param payRollGroupId
     * @param payRollRegionId 
     * @param salaryFileId
     * @return
     */
    public DynamicObject validateSalaryfileUnique(Long personId, Long orgId, Long payRollGroupId,
        Long payRollRegionId, Long salaryFileId) {
        // Returns the first other salary file for the same person, org, payroll group and payroll
        // region that does not have status "E"; null means no such file exists. The id !=
        // salaryFileId condition keeps a file being edited from matching itself.
        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("employee.person.id", "=", personId);
        personFilter.and("id", "!=", salaryFileId);
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter payRollGroupFilter = new QFilter("payrollgroup.id", "=", payRollGroupId);
        QFilter payRollRegionFilter = new QFilter("payrollregion", "=", payRollRegionId);
        QFilter notAbandonFilter = new QFilter("status", "!=", "E");

        // Adds the current-version history condition to the person filter, so only current
        // versions of files are compared.
        BaseDataHisHelper.addHisCurrFilter(personFilter);
        // Only the empposinfo field is loaded, so the returned object is enough to identify the
        // clash but not to show the full file.
        DynamicObject[] dynamicObjects = salaryFileDataServiceHelper.query("empposinfo.empposinfo",
            new QFilter[] {personFilter, orgFilter, payRollGroupFilter, notAbandonFilter, payRollRegionFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        } else {
            return dynamicObjects[0];
        }
    }
}
