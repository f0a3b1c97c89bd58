/*
 * Links salary files to tax files (hsas_salarytaxfilerel) and moves tax file data between a
 * temporary entity and the tax service. validateRel rejects a link when the salary file already
 * has a non-discarded link whose period reaches the new start date. A temporary record built by
 * copySalaryPropToTax is what pushTaxFileToItc sends; on success it carries the returned tax file
 * id, which dealSuccessRecords turns into a link before deleting the temporary records, and
 * backUpForPushTaxFail saves the record instead when the push failed but returned data.
 * relateSalaryWithTaxFile links an existing tax file directly, using the same validation and
 * buildRel.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 薪资档案与个税档案的关联（hsas_salarytaxfilerel）、个税档案临时数据（hsas_taxfiletmp）与推送个税系统
 */
public class SalaryTaxFileRelServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelServiceHelper.class);

    private static final String REL_ENTITY = "hsas_salarytaxfilerel";

    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 推送类型：仅校验
     */
    private static final int TODO_VALIDATE = 0b01;

    private SalaryTaxFileRelServiceHelper() {
    }

    /**
     * 校验关联：薪资档案在个税档案生效日起不能已关联其它未废弃的个税档案。
     * 两者都是新增时无需校验；excludeRelId 为本次要替换的关联
     */
    public static BaseResult<Object> validateRel(DynamicObject salaryFile, DynamicObject taxFile, boolean bothAdd,
            Long excludeRelId, Date taxBsed, SWCDataServiceHelper relHelper, boolean checkTaxFileAudited) {
        // The audit check applies only when asked for and a tax file is given; status "C" is
        // required.
        if (checkTaxFileAudited && taxFile != null && !"C".equals(taxFile.getString("status"))) {
            return BaseResult.fail(ResManager.loadKDString("个税档案不是已审核状态，不能关联。", "SalaryTaxFileRelServiceHelper_0",
                    SWC_HSAS_BUSINESS, new Object[0]));
        }
        // When both sides are new, or no salary file is given, no existing link can clash, so the
        // overlap check is skipped.
        if (bothAdd || salaryFile == null) {
            return BaseResult.success(null);
        }
        // boid is preferred when non-zero, otherwise id, so links are found by the file's boid.
        long salaryFileId = salaryFile.getLong("boid") != 0L ? salaryFile.getLong("boid") : salaryFile.getLong("id");
        QFilter filter = new QFilter("salaryfile.id", "=", salaryFileId);
        // Links with status "E" do not count as clashes.
        filter.and("status", "!=", "E");
        if (excludeRelId != null) {
            // The link being replaced is left out so it does not clash with itself.
            filter.and("id", "!=", excludeRelId);
        }
        // Without a tax start date, today is used as the new link's start.
        Date bsed = taxBsed == null ? new Date() : taxBsed;
        for (DynamicObject rel : relHelper.queryOriginalCollection("id,number,bsed,bsled", new QFilter[] {filter})) {
            // A link with no end date is treated as ending at getMaxDate(), i.e. still open.
            Date relBsled = rel.getDate("bsled") == null ? SalaryFileEmpPosOrgRelHelper.getMaxDate() : rel.getDate("bsled");
            // Only the existing link's end date is compared: the new start clashes when it is on
            // or before that end. E.g. a link ending on day D fails a start on D and passes a
            // start on D+1; an open-ended link fails every start before the max date.
            if (!bsed.after(relBsled)) {
                return BaseResult.fail(ResManager.loadKDString("在同一时间段内已关联正常算税的个税档案{0}，请重新选择。",
                        "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS, new Object[] {rel.getString("number")}));
            }
        }
        return BaseResult.success(null);
    }

    /**
     * 个税页面数据转为个税档案临时数据，并带上薪资档案、人员与纳税地区
     */
    public static DynamicObject copySalaryPropToTax(SWCDataServiceHelper tmpHelper, DynamicObject salaryEntity,
            DynamicObject taxEntity, long salaryFileId, long taxFileTmpId) {
        DynamicObject taxTmp = tmpHelper.generateEmptyDynamicObject();
        // Copies only the properties whose names also exist in the temporary entity; all others
        // are dropped.
        for (IDataEntityProperty property : taxEntity.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (taxTmp.containsProperty(name)) {
                taxTmp.set(name, taxEntity.get(name));
            }
        }
        // Set after the copy, so the given temporary id and salary file id win over any copied
        // values.
        taxTmp.set("id", taxFileTmpId);
        taxTmp.set("salaryfile", salaryFileId);
        taxTmp.set("person", salaryEntity.get("person"));
        // The payroll region of the salary entity is a fallback, used only when the copy left
        // taxregion empty.
        if (taxTmp.get("taxregion") == null) {
            taxTmp.set("taxregion", salaryEntity.get("payrollregion"));
        }
        return taxTmp;
    }

    /**
     * 推送个税档案到个税系统。成功时回写个税档案id；失败但个税系统已产生数据时可继续（isContinue）
     */
    public static BaseResult<DynamicObject> pushTaxFileToItc(DynamicObject taxTmp, int todoType) {
        Map<String, Object> taxFileData = new HashMap<>(16);
        for (IDataEntityProperty property : taxTmp.getDataEntityType().getProperties()) {
            Object value = taxTmp.get(property.getName());
            // Reference values are replaced by their primary keys, so the map sent holds plain
            // values only.
            taxFileData.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService",
                "saveTaxFile", new Object[] {taxFileData, todoType == TODO_VALIDATE});
        // Success needs a non-null result whose "success" value is Boolean.TRUE; anything else,
        // such as a null result, counts as failure.
        boolean success = result != null && Boolean.TRUE.equals(result.get("success"));
        Object taxFileId = result == null ? null : result.get("data");
        if (success) {
            // The returned "data" is written to taxfile only when present.
            if (taxFileId != null) {
                taxTmp.set("taxfile", taxFileId);
            }
            return BaseResult.success(taxTmp);
        }
        // A null result gives a null message; a result without "message" gives the text "null"
        // through String.valueOf.
        BaseResult<DynamicObject> failResult = BaseResult.fail(result == null ? null : String.valueOf(result.get("message")));
        // When "data" came back despite the failure, the result is marked continuable.
        failResult.setContinue(taxFileId != null);
        return failResult;
    }

    /**
     * 推送成功：保存薪资档案与个税档案的关联，删除临时数据
     */
    public static void dealSuccessRecords(SWCDataServiceHelper tmpHelper, List<DynamicObject> taxTmps) {
        List<DynamicObject> rels = new ArrayList<>(taxTmps.size());
        List<Object> tmpIds = new ArrayList<>(taxTmps.size());
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(REL_ENTITY);
        for (DynamicObject taxTmp : taxTmps) {
            // Null records are skipped.
            if (taxTmp == null) {
                continue;
            }
            // Every non-null record is queued for deletion, even one with no tax file id for which
            // no link is built.
            tmpIds.add(taxTmp.getPkValue());
            long taxFileId = refId(taxTmp.get("taxfile"));
            // refId gives 0 for a missing taxfile, so no link is built.
            if (taxFileId == 0L) {
                continue;
            }
            rels.add(buildRel(relHelper, refId(taxTmp.get("salaryfile")), taxFileId, taxTmp.getDate("bsed")));
        }
        if (!rels.isEmpty()) {
            // All links are saved in one batch, then the temporary records are deleted.
            relHelper.save(rels.toArray(new DynamicObject[0]));
        }
        if (!tmpIds.isEmpty()) {
            tmpHelper.delete(tmpIds.toArray());
        }
    }

    /**
     * 引用字段的id：引用对象取主键，否则按数值
     */
    private static long refId(Object ref) {
        // A referenced object yields its primary key, anything else is taken as the id. E.g. an
        // object with key 123 gives 123, the Long 45 gives 45, null gives 0; a value whose text is
        // not a number makes Long.parseLong throw NumberFormatException.
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        return id == null ? 0L : Long.parseLong(String.valueOf(id));
    }

    private static DynamicObject buildRel(SWCDataServiceHelper relHelper, long salaryFileId, long taxFileId, Date bsed) {
        DynamicObject rel = relHelper.generateEmptyDynamicObject();
        rel.set("salaryfile", salaryFileId);
        rel.set("taxfile", taxFileId);
        // A missing start date becomes now; the end is always getMaxDate(), so a new link is
        // open-ended, and its status is always "C".
        rel.set("bsed", bsed == null ? new Date() : bsed);
        rel.set("bsled", SalaryFileEmpPosOrgRelHelper.getMaxDate());
        rel.set("status", "C");
        rel.set("createtime", new Date());
        return rel;
    }

    /**
     * 推送失败但个税系统已产生数据：保存临时数据以便下次继续
     */
    public static void backUpForPushTaxFail(DynamicObject taxTmp) {
        // Saved through a helper for the record's own entity name, so the record keeps its id.
        new SWCDataServiceHelper(taxTmp.getDataEntityType().getName()).saveOne(taxTmp);
    }

    /**
     * 薪资档案id -> 关联列表（含指定字段）
     */
    public static Map<Long, List<DynamicObject>> findSalaryTaxFileRel(Set<Long> salaryFileIds, Set<String> props) {
        // Salary files without links are left out of the map; an empty id set returns an empty map
        // without querying.
        Map<Long, List<DynamicObject>> relMap = new HashMap<>(salaryFileIds.size());
        if (salaryFileIds.isEmpty()) {
            return relMap;
        }
        // salaryfile.id is always selected so rows can be grouped; the requested props follow,
        // comma-separated.
        StringBuilder select = new StringBuilder("salaryfile.id");
        for (String prop : props) {
            select.append(',').append(prop);
        }
        for (DynamicObject rel : new SWCDataServiceHelper(REL_ENTITY).queryOriginalCollection(select.toString(),
                new QFilter[] {new QFilter("salaryfile.id", "in", salaryFileIds)})) {
            // Links are grouped per salary file in query order.
            relMap.computeIfAbsent(rel.getLong("salaryfile.id"), key -> new ArrayList<>(2)).add(rel);
        }
        return relMap;
    }

    /**
     * 关联薪资档案与个税档案：已有同一关联（oldRelId）时视为成功，否则校验时间段后新建关联
     */
    public static BaseResult<?> relateSalaryWithTaxFile(Long taxFileId, Long salaryFileId, Long oldRelId) {
        // A given oldRelId is returned as success at once, with no lookup or validation.
        if (oldRelId != null) {
            return BaseResult.success(oldRelId);
        }
        // Status and bsed are read for the audit check and as the link's start date.
        DynamicObject taxFile = new SWCDataServiceHelper("itc_taxfile").queryOne("id,status,bsed", taxFileId);
        if (taxFile == null) {
            return BaseResult.fail(ResManager.loadKDString("个税档案不存在。", "SalaryTaxFileRelServiceHelper_2",
                    SWC_HSAS_BUSINESS, new Object[0]));
        }
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(REL_ENTITY);
        DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").queryOne("id,boid", salaryFileId);
        // Passing salaryFile == null as bothAdd makes a missing salary file skip the overlap
        // check; the audited-status check is always applied here.
        BaseResult<Object> validResult = validateRel(salaryFile, taxFile, salaryFile == null, null, taxFile.getDate("bsed"),
                relHelper, true);
        if (!validResult.isSuccess()) {
            return validResult;
        }
        // The link starts at the tax file's bsed and is saved alone; its new id is returned.
        DynamicObject rel = buildRel(relHelper, salaryFileId, taxFileId, taxFile.getDate("bsed"));
        relHelper.saveOne(rel);
        LOGGER.info("relateSalaryWithTaxFile salaryFileId={}, taxFileId={}", salaryFileId, taxFileId);
        return BaseResult.success(rel.getPkValue());
    }
}
