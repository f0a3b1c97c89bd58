/*
 * Static routines that keep salary file records in step with person, position, org and
 * labor-relation data. The refresh methods query files, change those whose stored value differs
 * from its source, and write them back through the same service helper. The set methods fill
 * fields on file objects passed in by the caller. setEmpposinfo has to run before setAdminorgVid,
 * because the latter copies from the empposinfo field the former fills. refreshFileLaborrelrecord
 * inserts missing sub-table rows in batches, each in its own transaction, and
 * getUseableSalaryCalsList maps calculation styles to the orgs allowed to use them.
 */
package kd.swc.hsas.business.salaryfile;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * described :薪酬档案帮助类
 */
public class SalaryFileHelper {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileHelper.class);

    /**
     * 设置人员名称
     * 
     * @param personIds
     */
    public static void refreshFileName(Set<Long> personIds) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // The comparison against the joined person name is part of the query, so only files whose
        // name is already out of date are loaded. A null or empty personIds set leaves the filter
        // covering all persons.
        QFilter nameNotEqualFilter = QFilter.of("name != person.name");
        if (personIds != null && personIds.size() >= 1) {
            nameNotEqualFilter.and("person.id", "in", personIds);
        }

        LOGGER.info("SalaryFileHelper.refreshFileName...filter= {}", nameNotEqualFilter.toString());
        DynamicObject[] fileDys = fileHelper.query("name, person.name", new QFilter[] {nameNotEqualFilter});
        LOGGER.info("SalaryFileHelper.refreshFileName...fileDys.length= {}", fileDys.length);

        if (SWCArrayUtils.isEmpty(fileDys)) {
            return;
        }

        for (DynamicObject fileDy : fileDys) {
            // Copies the person's current name onto the file; update then saves only this filtered
            // set.
            fileDy.set("name", fileDy.get("person.name"));
        }

        fileHelper.update(fileDys);
    }

    /**
     * 设置更新人员组织的vid
     * 
     * @param personIds
     */
    public static void refreshAdminorgVid(Set<Long> personIds) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("person.id", "in", personIds);
        LOGGER.info("SalaryFileHelper.refreshAdminorgVid...filter= {}", filter.toString());
        DynamicObject[] fileDys = fileHelper
            .query("adminorg.id, adminorgvid.id, empposinfo.adminorg.id, empposinfo.adminorgvid.id", new QFilter[] {filter});
        LOGGER.info("SalaryFileHelper.refreshAdminorgVid...fileDys.length= {}", fileDys.length);

        if (SWCArrayUtils.isEmpty(fileDys)) {
            return;
        }

        List<DynamicObject> waitSave = new ArrayList<>(10);
        for (DynamicObject fileDy : fileDys) {
            Long adminorgVId = fileDy.getLong("adminorgvid.id");
            Long empAdminOrgVId = fileDy.getLong("empposinfo.adminorgvid.id");
            // Files whose version already matches the position's are skipped, so update writes
            // only the changed ones.
            if (adminorgVId.equals(empAdminOrgVId)) {
                continue;
            }

            // The reference is set from the bare id value read from empposinfo, not from a loaded
            // org object.
            fileDy.set("adminorgvid", fileDy.getLong("empposinfo.adminorgvid.id"));
            waitSave.add(fileDy);
        }

        fileHelper.update(waitSave.toArray(new DynamicObject[0]));
    }


    /***
     * 获取任职信息
     * @param dataEntities
     */
    public static void setEmpposinfo(DynamicObject[] dataEntities) {
        List<Long> depEmpIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong("depemp.id");
            // Null and zero ids are dropped so that the "in" filter holds only real references.
            if (id != null && id.longValue() != 0) {
                depEmpIds.add(id);
            }
        }

        SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hsas_empposorgrelhr");
        QFilter depEmpIdFilter = new QFilter("depemp.id", "in", depEmpIds);
        // Restricts results to current history versions; the datastatus "1" filter is a second
        // condition on the same query.
        BaseDataHisHelper.addHisCurrFilter(depEmpIdFilter);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] empPosOrgs = empPosOrgRelHr.query("depemp.id, cmpemp.id, startdate, adminorg.id, adminorgvid.id",
            new QFilter[] {depEmpIdFilter, dataStatusFilter});
        if (empPosOrgs == null || empPosOrgs.length <= 0) {
            return;
        }
        // 数组转为<depempID,empPosOrg>
        Map<Long, DynamicObject> empPosOrgMap = Arrays.stream(empPosOrgs)
            .collect(Collectors.toMap(dy -> dy.getLong("depemp.id"), dy -> dy, (k1, k2) -> k1));
        // If several relation records share a depemp id, the first one kept by the toMap merge
        // wins. Entities with no match are set to null, so any earlier empposinfo value on them is
        // cleared.
        for (DynamicObject dataEntity : dataEntities) {
            Long depempId = dataEntity.getLong("depemp.id");
            dataEntity.set("empposinfo", empPosOrgMap.get(depempId));
        }
    }

    /**
     * 设置行政组织版本
     * 
     * @param dataEntities 薪酬档案单据对象
     */
    public static void setAdminorgVid(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Reads the empposinfo field filled by setEmpposinfo; if empposinfo is unset, the
            // version copied is whatever that path yields on an empty reference.
            dataEntity.set("adminorgvid", dataEntity.get("empposinfo.adminorgvid"));
        }
    }

    /**
     * 管理范围
     * 
     * @param dataEntities
     */
    public static void setManagingScope(DynamicObject[] dataEntities) {
        List<Long> empIds = new ArrayList<>(10);
        DynamicObject dynamicObject;
        long tempId;
        for (int i = 0; i < dataEntities.length; i++) {
            dynamicObject = dataEntities[i];
            tempId = dynamicObject.getLong("depemp.cmpemp.id");
            // Only positive ids are collected, so files without a company employee are left out of
            // the scope query.
            if (tempId > 0) {
                empIds.add(tempId);
            }
        }

        SWCDataServiceHelper scopeServiceHelper = new SWCDataServiceHelper("hsas_managingscope");
        QFilter qFilter = new QFilter("cmpemp.id", "in", empIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject[] scopeDyobj = scopeServiceHelper.query("id, cmpemp.id", new QFilter[] {qFilter});
        if (scopeDyobj == null || scopeDyobj.length == 0) {
            return;
        }
        // When one employee has several current scopes, the first is kept.
        Map<Long, DynamicObject> map = Arrays.stream(scopeDyobj)
            .collect(Collectors.toMap(obj1 -> obj1.getLong("cmpemp.id"), value -> value, (k1, k2) -> k1));
        DynamicObject obj;
        for (int j = 0; j < dataEntities.length; j++) {
            dynamicObject = dataEntities[j];
            obj = map.get(dynamicObject.getLong("depemp.cmpemp.id"));
            if (null != obj) {
                // A fresh object carrying only the id is assigned as the reference, instead of the
                // queried object, which holds only id and cmpemp.id.
                DynamicObject newMana = scopeServiceHelper.generateEmptyDynamicObject();
                newMana.set("id", obj.getLong("id"));
                dynamicObject.set("managingscope", newMana);
            }
        }

    }

    /**
     * 薪酬档案劳动关系引入，每批处理10000条尚未生成劳动关系记录的档案
     */
    public static void refreshFileLaborrelrecord() {
        // Step1.按照所有薪资档案上的“人员信息id”回写劳动关系
        SWCDataServiceHelper depServiceHelper = new SWCDataServiceHelper("hsas_depemp");
        DBRoute dbRoute = new DBRoute("swc");
        // Selects up to 10000 salary files that have no row yet in the T_HSAS_SALARYFILE_B
        // sub-table. Inserting rows makes those files drop out of the next query, and that is what
        // moves the loop forward.
        final String QUERY_SQL = "SELECT TOP 10000 FID,FDEPEMPID FROM T_HSAS_SALARYFILE F WHERE NOT EXISTS(SELECT 1 FROM T_HSAS_SALARYFILE_B B WHERE B.FID = F.FID) ";
        final String INSERT_SQL = "INSERT INTO T_HSAS_SALARYFILE_B(FID, FCHANGEREASONID, FLABORRELRECORDID) VALUES(?, ?, ?) ";
        DataSet dateSet = SWCDbUtil.queryDataSet("refreshFileLaborrelrecord", dbRoute, QUERY_SQL, new Object[] {});
        Map<Long, Long> idMap = new HashMap<>(10000);
        List<Object[]> insertList = Lists.newArrayListWithExpectedSize(10000);
        // Re-queried after each batch. If a batch rolls back, the loop stops and its rows are
        // left for a later run.
        while (!dateSet.isEmpty()) {
            // Each batch commits or rolls back independently of the caller's transaction and of
            // other batches.
            TXHandle txHandle = TX.requiresNew();
            try {
                while (dateSet.hasNext()) {
                    Row next = dateSet.next();
                    idMap.put(next.getLong("fid"), next.getLong("fdepempid"));
                }
                // idMap maps file id to depemp id; its values drive the lookup of each depemp's
                // labor relation record.
                QFilter qFilter = new QFilter("id", "in", idMap.values());
                DynamicObject[] depDys = depServiceHelper.query("id, laborrelrecord.id", new QFilter[] { qFilter });
                Map<Long, Long> labMap = Arrays.stream(depDys)
                        .collect(Collectors.toMap(dy -> dy.getLong("id"), 
                                dy -> dy.getLong("laborrelrecord.id"), (k1, k2) -> k1));
                for (Map.Entry<Long, Long> idRls : idMap.entrySet()) {
                    Long labId = labMap.get(idRls.getValue());
                    if (labId == null) {
                        // A missing labor record is written as 0 so the file still gets a row.
                        // Without it the same file would be selected again on every pass.
                        labId = 0l;
                    }
                    // Columns follow INSERT_SQL: file id, change reason fixed to 0, labor relation
                    // record id.
                    insertList.add(new Object[] { idRls.getKey(), 0, labId });
                }
                SWCDbUtil.executeBatch(dbRoute, INSERT_SQL, insertList);
                txHandle.commit();
            } catch (Exception ex) {
                LOGGER.error("refreshFileLaborrelrecord...error...", ex);
                txHandle.markRollback();
                break;
            } finally {
                txHandle.close();
            }
            // Both buffers are emptied so the next batch does not re-insert the previous batch's
            // rows, which would violate the sub-table's one row per FID.
            idMap.clear();
            insertList.clear();
            dateSet.close();
            dateSet = SWCDbUtil.queryDataSet("refreshFileLaborrelrecord", dbRoute, QUERY_SQL, new Object[] {});
        }
        dateSet.close();
    }


    /***
     * 根据行政组织,获取可用的薪资计算方式
     * @param orgSet 要查询的行政组织
     * @param styleSet 已有的薪资计算方式
     * @return  <薪资计算方式id，对应行政组织>
     */
    public static Map<Long, Set<Long>> getUseableSalaryCalsList(Set<Long> orgSet, Set<Long> styleSet) {
        // Empty input returns an immutable empty map, so callers must not add to that result.
        if (CollectionUtils.isEmpty(orgSet) || CollectionUtils.isEmpty(styleSet)) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Long orgId : orgSet) {
            // Queries the calc-style base data available to this one org, limited to the given
            // style ids; this is one query per org.
            DynamicObjectCollection tempDataList =
                    BaseDataServiceHelper.queryBaseData("hsas_salarycalcstyle", orgId, new QFilter("id", "in", styleSet), "id");
            if (CollectionUtils.isEmpty(tempDataList)) {
                continue;
            }

            for (DynamicObject dynamicObject : tempDataList) {
                final long tempId = dynamicObject.getLong("id");
                // Inverts the per-org results into style id mapped to orgs. For example, with orgs
                // {1, 2} and style 10 returned for both, the result is {10: {1, 2}}.
                Set<Long> dataSet = result.computeIfAbsent(tempId, item -> new HashSet<>(16));
                dataSet.add(orgId);
            }
        }

        return result;
    }


}
