package kd.swc.hsas.business.bizdata.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.bizdata.IBizDataSynExtService;
import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataServiceHelper {

    /**
     * 单据数据变更后调用
     *
     * @param arg
     */
    private void invokeAfterBizDataList(AfterBizDataListEvent arg) {
        IBizDataSynExtService ExtService = new BizDataSynExtService();
        HRPluginProxy<IBizDataSynExtService> hrPluginProxy =
                HRPlugInProxyFactory.create(ExtService, IBizDataSynExtService.class, "kd.sdk.swc.hsas.business.extpoint.bizdata.IBizDataSynExtService#afterBizDataList", null);
        // The lambda returns null because the result of the extension call is not used.
        hrPluginProxy.callReplaceIfPresent(extService -> {
            extService.afterBizDataList(arg);
            return null;
        });
    }

    /**
     * 用业务数据map中的值填充单据数据对象中的空字段
     *
     * @param bizDataObj 单据数据对象
     * @param bizDataMap 业务数据map
     */
    private void commSetExtPropValue(DynamicObject bizDataObj, Map<String, Object> bizDataMap) {
        // The fields come from the cached entity metadata, so every field of the entity type is
        // checked, not only those present in the map.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataObj.getDataEntityType().getName());
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();

        for (Map.Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()) {
            String propkey = field.getKey();
            Object bizVal = bizDataObj.get(propkey);
            boolean bizValIsNull = bizVal == null;
            // A Long of 0 counts as empty as well as null, so an unset basedata id is treated as
            // missing and can be filled.
            if (bizVal instanceof Long && (Long) bizVal == 0L) {
                bizValIsNull = true;
            }
            // A blank string also counts as empty.
            if (bizVal instanceof String && SWCStringUtils.isEmpty((String) bizVal)) {
                bizValIsNull = true;
            }
            // A basedata field is looked up in the map under its key plus "id", but it is still
            // written back under the plain field key.
            if (field.getValue() instanceof BasedataProp) {
                propkey = field.getKey() + "id";
            }

            Object mapVal = bizDataMap.get(propkey);
            // Only empty fields are filled: a value already on the object is never overwritten,
            // and null map values are ignored.
            if (bizValIsNull && mapVal != null) {
                bizDataObj.set(field.getKey(), mapVal);
            }
        }
    }

    private Map<Long, DynamicObject> getSalaryFileData(Set<Long> salaryFileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", "in", salaryFileIds);
        DynamicObject[] salaryFileColl = helper.query("id, firstbsed, payrollgroup, org.id, payrollregion.id, "
                        + "adminorg.id, empgroup.id",
                new QFilter[]{filter});
        // The map is keyed by salary file id. Ids with no matching record are absent, so callers
        // may get null on lookup.
        Map<Long, DynamicObject> salaryFileDataMap = new HashMap<>(salaryFileColl.length);
        for (DynamicObject salaryFile : salaryFileColl) {
            salaryFileDataMap.put(salaryFile.getLong("id"), salaryFile);
        }
        return salaryFileDataMap;
    }

    /**
     * 获取业务数据集合
     *
     * @param helper
     * @param bizDataCodes 业务数据标识号集合
     * @param opsystem     操作系统来源
     * @param isRecur      是否周期业务项目
     * @return DynamicObject[] 单据数据集合
     */
    private DynamicObject[] getBizDataColl(SWCDataServiceHelper helper,
                                           List<String> bizDataCodes, String opsystem, boolean isRecur) {
        QFilter filter = new QFilter("identifynumber", "in", bizDataCodes);
        filter.and("opsystem", "=", opsystem);
        // Recurring items also load salaryadjustrsn and action, while others load updatetimes
        // instead. Callers should read only the fields of the branch that was taken.
        if (isRecur) {
            return helper.query("id, identifynumber, usagecount,nocounttimes, auditstatus, bsed, bsled, opsystem, salaryfile, "
                            + "bizitem, datasources, opreason, salaryadjustrsn, action"
                    , new QFilter[]{filter});
        }
        return helper.query("id, identifynumber, usagecount,nocounttimes, auditstatus, bsed, bsled, opsystem, salaryfile, "
                        + "bizitem, datasources, opreason, updatetimes"
                , new QFilter[]{filter});
    }

    private void setEarliestAndLastDate(Date earliestBsed, Date lastBsled, Map<String, Object> paramMap) {
        Date bsed = (Date) paramMap.get("bsed");
        Date bsled = (Date) paramMap.get("blsed");
        if (earliestBsed == null || bsed.before(earliestBsed)) {
            earliestBsed = bsed;
        }
        if (lastBsled == null || bsled.after(lastBsled)) {
            lastBsled = bsled;
        }
    }

    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet, Map<Long, DynamicObject> collectBizItemMap) {
        // 获取业务项目
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "in", bizItemSet);
        // The classification filter narrows the result, so ids outside it are missing from both
        // returned maps.
        filter.and(BizDataHelper.getClassificationFilter());
        // 取业务项目
        DynamicObject[] bizItemColl = helper.query("id,cycle,ctrlstrategy,bizitempropentry.bizitemprop", new QFilter[]{filter});
        Map<Long, Boolean> bizItemIsRecurMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItem : bizItemColl) {
            // The cycle flag marks whether the item is recurring.
            Boolean isRecurItem = bizItem.getBoolean("cycle");
            bizItemIsRecurMap.put(bizItem.getLong("id"), isRecurItem);
            // With a null collect map, only the recurring flags are built and no item objects are
            // kept.
            if (null != collectBizItemMap) {
                collectBizItemMap.put(bizItem.getLong("id"), bizItem);
            }
        }
        return bizItemIsRecurMap;
    }

    /**
     * This overload is for callers that need only the recurring flags.
     */
    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet) {
        return getBizItemMap(bizItemSet, null);
    }
}
