/*
 * When administrative orgs are moved to another company, rewrites the company on the matching
 * employment-org relation records and on the company-employee records reached through primary
 * positions. companyChangeSync queries relations in the given orgs whose company differs from the
 * target and collects their ids. It also collects the company-employee ids of the primary
 * positions, then runs updateEmpposorgrel and updateCmpemp under one transaction handle. The
 * result map starts as success from successMap and is switched by setFail when a query or update
 * throws.
 */
package kd.swc.hsas.business.personhr;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 行政组织所属公司变更时，同步更新人员任职及所在公司员工的公司
 *
 */
public class AdminOrgCompanyChangeHelper {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgCompanyChangeHelper.class);

    /**
     * The two result keys; isSuccess is true with an empty errorMsg until setFail overwrites both.
     */
    private static final String KEY_IS_SUCCESS = "isSuccess";
    private static final String KEY_ERROR_MSG = "errorMsg";

    /**
     * Data services bound to the relation and company-employee entities; both are shared across
     * calls.
     */
    private static final HRBaseServiceHelper EMPPOSORGREL_SERVICE_HELPER = new HRBaseServiceHelper("hsas_empposorgrelhr");
    private static final HRBaseServiceHelper CMPEMP_SERVICE_HELPER = new HRBaseServiceHelper("hsas_cmpemp");

    /**
     * 同步任职身份所在部门的行政组织所属公司变更
     * 
     * @param orgBoIdSet 人事行政组织变更id集合
     * @param companyId 变更后的公司
     * @param effectDate 生效日期
     * @return Map 执行结果
     */
    public static Map<String, Object> companyChangeSync(Set<Long> orgBoIdSet, Long companyId, Date effectDate) {

        LOGGER.info("AdminOrgCompanyChangeHelper.companyChangeSync start , orgBoIdSet:{}, companyId:{}, effectDate:{},", orgBoIdSet, companyId,
            effectDate);

        // 统计函数执行时长
        long start = System.currentTimeMillis();
        // 1.初始化返回结果
        Map<String, Object> resultMap = successMap();
        // The outer catch handles query failures; update failures are caught inside the
        // transaction block so it can be marked for rollback first.
        try {
            // 获取需要修改的员工任职记录
            DynamicObjectCollection empposDyColl =
                EMPPOSORGREL_SERVICE_HELPER.queryOriginalCollection("id,boid,cmpemp.id,depemp.id,adminorg.id,company.id,isprimary",
                    new QFilter[] {new QFilter("adminorg.id", "in", orgBoIdSet), new QFilter("company.id", "!=", companyId)});

            // 2. 查询,若调整后未变更，则不需要修改
            if (empposDyColl.isEmpty()) {
                // Relations already on the target company are excluded by the query, so repeating
                // a call with the same arguments finds nothing here and returns success without
                // writing.
                LOGGER.info("AdminOrgCompanyChangeHelper.companyChangeSync not data update.");
                return resultMap;
            }
            // 任职记录id
            List<Long> empposBoid = new ArrayList<>(empposDyColl.size());
            // 主任职对应的所在公司员工boid
            List<Long> cmpempBoid = new ArrayList<>(empposDyColl.size());
            empposDyColl.forEach(empposDy -> {
                // The relation's id is collected, matching the id filter used when the records are
                // reloaded in updateEmpposorgrel.
                long boid = empposDy.getLong("id");
                empposBoid.add(boid);

                String isprimary = empposDy.getString("isprimary");
                // Only rows with isprimary "1" contribute a company-employee id; that id is later
                // matched against the boid field of company employees.
                if (HRStringUtils.equals(isprimary, "1")) {
                    long cmpempId = empposDy.getLong("cmpemp.id");
                    cmpempBoid.add(cmpempId);
                }
            });

            // Both updates share one transaction handle, so a failure in either is marked for
            // rollback and the result reports the error without rethrowing.
            try (TXHandle required = TX.required()) {
                try {
                    // 3. 开启事务，更新
                    updateEmpposorgrel(empposBoid, companyId);

                    // 4. 更新所在公司员工的公司
                    updateCmpemp(cmpempBoid, companyId);
                } catch (Exception ex) {
                    required.markRollback();
                    LOGGER.error("AdminOrgCompanyChangeHelper.companyChangeSync updateError! {}", ex.getMessage(), ex);
                    setFail(resultMap, ex.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.error("AdminOrgCompanyChangeHelper.companyChangeSync error! {}", e.getMessage(), e);
            setFail(resultMap, e.getMessage());
        } finally {
            // Runs on every path, including the early return when nothing needs updating.
            LOGGER.info("AdminOrgCompanyChangeHelper.companyChangeSync end. time is: {} ms.", System.currentTimeMillis() - start);
        }
        return resultMap;
    }

    /**
     * 更新人员任职所在公司
     * 
     * @param empposBoid 任职id集合
     * @param companyId 公司
     */
    private static void updateEmpposorgrel(List<Long> empposBoid, Long companyId) {

        LOGGER.info("AdminOrgCompanyChangeHelper.companyChangeSync adminOrgInfoQuery, updateEmpposorgrel empposBoid:{}", empposBoid);

        // Reloads the relations by id as entity objects, sets company to the target company id on
        // each, and saves them in one batch.
        DynamicObject[] empposDyArr = EMPPOSORGREL_SERVICE_HELPER.query("id,boid,adminorg,company", new QFilter[] {new QFilter("id", "in", empposBoid)});
        for (DynamicObject empposDy : empposDyArr) {
            // 更新任职所在公司
            empposDy.set("company", companyId);
        }

        EMPPOSORGREL_SERVICE_HELPER.update(empposDyArr);
    }

    /**
     * 更新所在公司员工的公司
     * 
     * @param cmpempBoid boid集合
     * @param companyId 公司
     */
    private static void updateCmpemp(List<Long> cmpempBoid, Long companyId) {

        LOGGER.info("AdminOrgCompanyChangeHelper.companyChangeSync updateCmpemp, updateEmpposorgrel cmpempBoid:{}", cmpempBoid);

        // Skipped when no selected relation was a primary position, so no query or save runs for
        // an empty list.
        if (CollectionUtils.isNotEmpty(cmpempBoid)) {
            // 查询所在公司员工并更新公司
            DynamicObject[] cmpempDyArr = CMPEMP_SERVICE_HELPER.query("id,boid,company", new QFilter[] {new QFilter("boid", "in", cmpempBoid)});

            for (DynamicObject cmpempDy : cmpempDyArr) {
                cmpempDy.set("company", companyId);
            }
            CMPEMP_SERVICE_HELPER.update(cmpempDyArr);
        }
    }

    /**
     * 构造成功的返回结果
     * 
     * @return Map
     */
    private static Map<String, Object> successMap() {

        // Fresh map per call, so callers can modify the result without affecting other calls.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put(KEY_IS_SUCCESS, true);
        resultMap.put(KEY_ERROR_MSG, "");
        return resultMap;
    }

    /**
     * 设置失败的返回结果
     * 
     * @param resultMap 返回结果
     * @param errMsg 错误信息
     */
    private static void setFail(Map<String, Object> resultMap, String errMsg) {

        // Both keys are overwritten, so a later failure replaces an earlier message.
        resultMap.put(KEY_IS_SUCCESS, false);
        resultMap.put(KEY_ERROR_MSG, errMsg);
    }

}
