/*
 * Checks and completes the tax-file rows of a person import through the IPersonImportPlugin
 * callbacks. afterAssembleData takes each row's "hsas_taxfiletmp" object and rejects it if its tax
 * region has tax calculation turned off, if its tax number repeats, or if a combo value is not
 * offered for its country. It then either checks the salary-file fields held on the tax file or
 * copies the person from an attached "hsas_salaryfile" object. Rows that pass the salary-file
 * checks are then checked as one group for date overlap with existing salary/tax-file relations.
 * The salaryNumbers and taxNumbers sets live on the instance, so duplicate checks cover every row
 * this instance sees.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.dataport.IPersonImportPlugin;
import kd.swc.hsas.business.dataport.ImportRowInfo;
import kd.swc.hsas.business.dataport.PersonImportLogger;
import kd.swc.hsas.business.dataport.SalaryFileImportPlugin;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

public class TaxFileImportPlugin implements IPersonImportPlugin {
    /**
     * Used in place of a null start date: the epoch, so it comes before any real date.
     */
    public static final Date MIN_DATE = new Date(0);
    /**
     * Used in place of a null end date, and as the open end of a newly imported tax file in the
     * overlap check.
     */
    public static final Date MAX_DATE = new Date(Long.MAX_VALUE);
    /**
     * Salary-file numbers already accepted; a failed add means the number repeats. The set is
     * never cleared.
     */
    private Set<String> salaryNumbers = Sets.newHashSetWithExpectedSize(16);
    /**
     * Tax-file numbers already accepted, used the same way as salaryNumbers.
     */
    private Set<String> taxNumbers = Sets.newHashSetWithExpectedSize(16);
    /**
     * Maps a tax-region number to an app number; generateNumber skips any region that has no
     * entry. Filled once when the class loads.
     */
    private static Map<String, String> regionApp = Maps.newHashMapWithExpectedSize(4);
    static {
        regionApp.put("001", "itc");
    }

    public static final Log logger = LogFactory.getLog(SalaryFileImportPlugin.class);
    /**
     * Properties whose allowed values differ by country and come from the tax service, not from
     * entity metadata. They are used to fetch the combo table and to check each row.
     */
    private List<String> DIY_COMBO_PROP = Lists.newArrayList("taxpayertype", "emptype");

    /**
     * Only the salary-file alias gets extra fields: the dates, employee number, position info and
     * payroll region that later checks read. Any other alias is left unchanged.
     */
    @Override
    public void setDataBaseSelectProp(String importEntityAlias, Set<String> baseDataSelectProps) {
        switch (importEntityAlias) {
            case "hsas_salaryfile":
                baseDataSelectProps.add("bsed");
                baseDataSelectProps.add("bsled");
                baseDataSelectProps.add("employee.empnumber");
                baseDataSelectProps.add("addtaxfilecheckbox");
                baseDataSelectProps.add("empposinfo");
                baseDataSelectProps.add("empposinfo.id");
                baseDataSelectProps.add("payrollregion.number");
                baseDataSelectProps.add("payrollregion.id");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAssembleData(Map<String, Object> context, Map<String, Object> state, PersonImportLogger logger,
        List<ImportRowInfo> rowList) {
        long begin = System.currentTimeMillis();
        TaxFileImportPlugin.logger.info("jd afterAssembleData start size = {}", rowList.size());
        logger.getLogCache().keySet();
        // Collects rows with no salary-file object that passed validateData, so overlap can be
        // checked for all of them at once after the loop.
        List<ImportRowInfo> validateTaxBsedRows = Lists.newArrayListWithCapacity(rowList.size());
        // Filled before the per-row checks, so rows rejected later in the loop are still present
        // when generateNumber runs.
        Map<DynamicObject, Integer> dataIndexs = Maps.newHashMapWithExpectedSize(rowList.size());
        // Built once per batch, so the tax service is called once rather than once per row.
        HashBasedTable<Long, String, List<ComboItem>> taxComboTable = getBaseDataValue(rowList);
        for (ImportRowInfo rowInfo : rowList) {
            Map<String, DynamicObject> dyObjs = rowInfo.getDyobjs();
            if (CollectionUtils.isEmpty(dyObjs)) {
                continue;
            }
            DynamicObject taxFileDyobj = dyObjs.get("hsas_taxfiletmp");
            if (taxFileDyobj == null) {
                continue;
            }
            dataIndexs.put(taxFileDyobj, rowInfo.getRowIndex());
            DynamicObject salaryFileDyobj = dyObjs.get("hsas_salaryfile");
            // A region id of 0 means no tax region is set, so the enable check is skipped.
            if (0L != taxFileDyobj.getLong("taxregion.id")) {
                Boolean calEnable = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(taxFileDyobj.getLong("taxregion.id"));
                if (!calEnable) {
                    logger.putRowError(rowInfo.getRowIndex(),
                        MessageFormat.format(
                                ResManager.loadKDString("国家/地区“{0}”没有启用个税云服务，无法导入该国家/地区的人员个税档案。",
                                        "TaxFileImportPlugin_12", "swc-hsas-business",
                                        new Object[0]),
                            taxFileDyobj.getString("taxregion.name")));
                    continue;
                }
            }
            // The || stops early, so combo values are checked only after the tax number proves
            // unique, and each row logs at most one of these errors.
            if (!validateTaxNumber(taxFileDyobj, rowInfo, logger) || !validateComboItem(taxFileDyobj, rowInfo, logger, taxComboTable)) {
                continue;
            }

            // Without an assembled salary-file object, the salary-file fields referenced by the
            // tax file must be checked here.
            if (salaryFileDyobj == null) { // 薪资档案为空时的校验
                if (!validateData(taxFileDyobj, rowInfo, logger)) {
                    continue;
                }
                validateTaxBsedRows.add(rowInfo);
            } else {
                // With a salary-file object present, no further checks run; its person is copied
                // onto the tax file.
                this.fillDyobj(salaryFileDyobj, taxFileDyobj);
            }
        }
        if (!CollectionUtils.isEmpty(validateTaxBsedRows)) {
            validateTaxFileBsedDate(validateTaxBsedRows, logger);
        }
        generateNumber(dataIndexs, logger);
        long end = System.currentTimeMillis();
        TaxFileImportPlugin.logger.info("jd afterAssembleData spend : {}", (end - begin));
    }

    @NotNull
    private HashBasedTable<Long, String, List<ComboItem>> getBaseDataValue(List<ImportRowInfo> rowList) {
        Set<Long> countryIds = rowList.stream().filter(rowInfo -> {
            Map<String, DynamicObject> dyObjs = rowInfo.getDyobjs();
            if (CollectionUtils.isEmpty(dyObjs)) {
                return false;
            }
            DynamicObject taxFile = dyObjs.get("hsas_taxfiletmp");
            return taxFile != null && taxFile.get("taxregion") != null;
        }).map(rowInfo -> rowInfo.getDyobjs().get("hsas_taxfiletmp").getLong("taxregion.id")).collect(Collectors.toSet());
        HashBasedTable<Long, String, List<ComboItem>> taxComboTable = HashBasedTable.create();
        TaxFileServiceHelper.generateTaxComboTable(taxComboTable, DIY_COMBO_PROP, countryIds);
        return taxComboTable;
    }

    /**
     * Groups tax files by tax-region number. Each group is then matched to an app number through
     * regionApp, and any region without one is skipped.
     */
    private void generateNumber(Map<DynamicObject, Integer> dataIndexs, PersonImportLogger logger) {
        Map<String, List<DynamicObject>> regionFiles = Maps.newLinkedHashMapWithExpectedSize(2);
        for (Map.Entry<DynamicObject, Integer> rowInfoEntry : dataIndexs.entrySet()) {
            DynamicObject taxFile = rowInfoEntry.getKey();
            // computeIfAbsent creates each region's list on first sight, so all files of one
            // region share one list.
            List<DynamicObject> taxFiles = regionFiles.computeIfAbsent(taxFile.getString("taxregion.number"), k -> new ArrayList<>(10));
            taxFiles.add(taxFile);
        }
        for (Map.Entry<String, List<DynamicObject>> regionEntry : regionFiles.entrySet()) {
            String regionNumber = regionEntry.getKey();
            String appNumber = regionApp.get(regionNumber);
            // 目前只支持特定外部地区
            if (StringUtils.isEmpty(appNumber)) {
                continue;
            };
            List<DynamicObject> files = regionEntry.getValue();
            if (CollectionUtils.isEmpty(files)) {
                
            }
        }
    }

    /**
     * A blank number passes and is not recorded. Otherwise the first row with a number is recorded
     * and passes. If two rows both carry "T01", the second logs a duplicate error and returns
     * false.
     */
    private boolean validateTaxNumber(DynamicObject taxFileDyobj, ImportRowInfo rowInfo, PersonImportLogger logger) {
        String taxNumber = taxFileDyobj.getString("number");
        if (StringUtils.isEmpty(taxNumber)) { // 个税档案编号为空时不校验重复
            return true;
        }
        if (taxNumbers.add(taxNumber)) {
            return true;
        }
        logger.putRowError(rowInfo.getRowIndex(),
            MessageFormat.format(
                ResManager.loadKDString("Excel中已存在个税档案编号为“{0}”的数据，请勿重复使用。", "TaxFileImportPlugin_6",
                    "swc-hsas-business", new Object[0]),
                taxNumber));
        return false;
    }

    /**
     * Rows without a tax region pass. Otherwise each DIY_COMBO_PROP value that is set must match a
     * ComboItem value listed for the row's country. For example, emptype "3" fails when only "1"
     * and "2" are listed. The first mismatch logs an error and returns false.
     */
    private boolean validateComboItem(
            DynamicObject taxFileDyobj,
            ImportRowInfo rowInfo,
            PersonImportLogger logger,
            HashBasedTable<Long, String, List<ComboItem>> taxComboTable) {
        if (taxFileDyobj.get("taxregion") == null) {
            return true;
        }
        long countryId = taxFileDyobj.getLong("taxregion.id");
        for (String prop : DIY_COMBO_PROP) {
            // The localized field name is used only in the error message.
            LocaleString displayName = ((MainEntityType) taxFileDyobj.getDataEntityType()).getProperty(prop).getDisplayName();
            List<ComboItem> comboItems = taxComboTable.get(countryId, prop);
            if (taxFileDyobj.get(prop) == null) {
                continue;
            }
            List<String> keyMap = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
            if (!(keyMap.contains(taxFileDyobj.getString(prop)))) {
                logger.putRowError(rowInfo.getRowIndex(),
                    MessageFormat.format(
                            ResManager.loadKDString("{0}：不存在编码为“{1}”的“{2}”。",
                                    "TaxFileImportPlugin_10", "swc-hsas-business",
                                    new Object[0]),
                        taxFileDyobj.getString("taxregion.name"),
                            taxFileDyobj.getString(prop), displayName.getLocaleValue()));
                return false;
            }
        }
        return true;
    }

    // 校验薪资档案下，时间段重叠的个人所得税档案
    private void validateTaxFileBsedDate(List<ImportRowInfo> validateTaxBsedRows,
        PersonImportLogger logger) {

        // Every row here has a tax file, because afterAssembleData adds only rows that reached
        // validateData.
        Set<Long> salaryFileIds = validateTaxBsedRows.stream().map(rowInfo -> rowInfo.getDyobjs().get("hsas_taxfiletmp").getLong("salaryfile.id")).collect(Collectors.toSet());
        Set<String> props = Sets.newHashSet("boid", "id", "bsed", "bsled", "number", "status");
        // One lookup covers all salary files in the batch. It returns each salary file's existing
        // tax-file relations with the listed fields.
        Map<Long, List<DynamicObject>> salaryTaxFileMap = SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(
            salaryFileIds, props);
        // With no relations for any salary file, nothing can overlap.
        if (CollectionUtils.isEmpty(salaryTaxFileMap)) {
            return;
        }
        for (ImportRowInfo rowInfo : validateTaxBsedRows) {
            DynamicObject taxFile = rowInfo.getDyobjs().get("hsas_taxfiletmp");
            List<DynamicObject> taxFileRels = salaryTaxFileMap.get(taxFile.getLong(
                "salaryfile.id"));
            if (CollectionUtils.isEmpty(taxFileRels)) {
                continue;
            }
            Date bsed = taxFile.getDate("bsed");
            for (DynamicObject taxFileRel : taxFileRels) {
                // Relations with status "E" are ignored. The new file counts as running from its
                // bsed with no end. Any counted relation whose bsled falls on or after that bsed
                // therefore conflicts, and so does a relation with no bsled.
                if (!SWCStringUtils.equals(taxFileRel.getString("status"), "E")
                    && isDateRangeOverlap(bsed, MAX_DATE, taxFileRel.getDate("bsed"), taxFileRel.getDate("bsled"))) {
                    logger.putRowError(rowInfo.getRowIndex(),
                        MessageFormat.format(
                            ResManager.loadKDString("在同一时间段内已关联正常算税的个税档案{0}，请重新选择。", "TaxFileImportPlugin_4",
                                "swc-hsas-business", new Object[0]),
                            taxFileRel.getString("number")));
                    // Only the first conflict is reported for each row.
                    break;
                }
            }
        }
    }

    /**
     * Inclusive overlap test in which a null bound counts as open-ended. Ranges overlap unless one
     * starts after the other ends. So [d1,d5] and [d5,d9] overlap on their shared day d5, while
     * [d1,d4] and [d5,d9] do not.
     */
    public static boolean isDateRangeOverlap(Date effectDate, Date expireDate, Date anotherEffectDate,
        Date anotherExpireDate) {
        effectDate = effectDate == null ? MIN_DATE : effectDate;
        expireDate = expireDate == null ? MAX_DATE : expireDate;
        anotherEffectDate = anotherEffectDate == null ? TaxFileImportPlugin.MIN_DATE : anotherEffectDate;
        anotherExpireDate = anotherExpireDate == null ? TaxFileImportPlugin.MAX_DATE : anotherExpireDate;
        return !effectDate.after(anotherExpireDate) && !expireDate.before(anotherEffectDate);
    }

    private void fillDyobj(DynamicObject salaryFileDyobj, DynamicObject taxFileDyobj) {
        // Builds a new "hrpi_person" object and sets only its id and number, copied from the
        // salary file's employee person, before attaching it to the tax file.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hrpi_person");
        DynamicObject person = serviceHelper.generateEmptyDynamicObject();
        person.set("id", salaryFileDyobj.getLong("employee.person.id"));
        person.set("number", salaryFileDyobj.getString("employee.person.number"));
        taxFileDyobj.set("person", person);
    }

    /**
     * Checks run in order and stop at the first failure: the salary-file number is present, it has
     * not been used before in this instance, the person matches the salary file's employee, and
     * the tax region matches the payroll region.
     */
    private boolean validateData(DynamicObject taxFileDyobj, ImportRowInfo rowInfo, PersonImportLogger logger) {
        String salaryNumber = taxFileDyobj.getString("salaryfile.number");
        if (StringUtils.isEmpty(salaryNumber)) {
            logger.putRowError(rowInfo.getRowIndex(),
                MessageFormat.format(
                    ResManager.loadKDString("发薪档案编号不能为空，请修改。", "TaxFileImportPlugin_7",
                        "swc-hsas-business", new Object[0]),
                    salaryNumber));
            return false;
        }
        // The number is recorded only after the blank check, so blank numbers never enter the set.
        if (!this.salaryNumbers.add(salaryNumber)) {
            logger.putRowError(rowInfo.getRowIndex(),
                MessageFormat.format(
                        ResManager.loadKDString("Excel中已存在发薪档案编号为“{0}”的数据，请勿重复使用。", "TaxFileImportPlugin_5",
                                "swc-hsas-business", new Object[0]),
                    salaryNumber));
            return false;
        }

        String salaryPersonNum = taxFileDyobj.getString("salaryfile.employee.empnumber");
        // 检查薪资档案的人员与个税人员是否匹配
        String personNum = taxFileDyobj.getString("person.number");
        // A tax file with no person number skips the person match.
        if (personNum != null && !SWCStringUtils.equals(salaryPersonNum, personNum)) {
            logger.putRowError(rowInfo.getRowIndex(),
                MessageFormat.format(
                        ResManager.loadKDString("薪资档案的人员编码{0}与个税人员编码{1}不匹配，请修改。",
                                "TaxFileImportPlugin_2", "swc-hsas-business",
                                new Object[0]),
                    salaryPersonNum,
                    personNum));
            return false;
        }
        String payRollRegion = taxFileDyobj.getString("salaryfile.payrollregion.number");
        String taxRegion = taxFileDyobj.getString("taxregion.number");
        // Regions are compared by number, not by id.
        if (!SWCStringUtils.equals(payRollRegion, taxRegion)) {
            logger.putRowError(rowInfo.getRowIndex(),
                MessageFormat.format(
                    ResManager.loadKDString("个税管理属地“{0}”与薪资档案的发薪管理属地“{1}”不一致，请修改。", "TaxFileImportPlugin_3",
                        "swc-hsas-business", new Object[0]),
                    taxRegion,
                    payRollRegion));
            return false;
        }
        return true;
    }

    /**
     * For the admin-org fields and salaryfile, the value is set only if the found object's enable
     * is "1"; otherwise a row error is logged. These fields return true whether or not the value
     * is set, and every other field returns false with nothing set.
     */
    @Override
    public boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject taxFileDyobj,
        DynamicObject objFind, int i, PersonImportLogger logger) {
        final String fieldId = dp.getName();
        boolean isBreak = false;
        switch (fieldId) {
            case "attachadminorg":
            case "adminorg":
                isBreak = true;
                if (SWCStringUtils.equals(objFind.getString("enable"), "1")) {
                    taxFileDyobj.set(fieldId, objFind);
                } else {
                    logger.putRowError(i,
                        String.format(Locale.ROOT, ResManager.loadKDString("基础资料(%s)业务状态不等于“已启用”。",
                                "TaxFileImportPlugin_1", "swc-hsas-business", new Object[0]), dp.getDisplayName()));
                }
                break;
            case "salaryfile":
                isBreak = true;
                if (SWCStringUtils.equals(objFind.getString("enable"), "1")) {
                    taxFileDyobj.set(fieldId, objFind);
                } else {
                    logger.putRowError(i,
                        String.format(Locale.ROOT, ResManager.loadKDString("基础资料(%s)使用状态不等于“可用”。",
                            "TaxFileImportPlugin_0", "swc-hsas-business", new Object[0]),
                            dp.getDisplayName()));
                }
                break;
        }
        return isBreak;
    }

    @Override
    public boolean fillSpecificBasedataBasedOnRel(DynamicProperty dp, DynamicObject dyobj, List<DynamicObject> dyobjs,
        Map<String, Object> context, int rowIndex, PersonImportLogger logger) {
        String msgNotExists = ResManager.loadKDString("该计薪人员不存在有效的任职经历，请修改后再试。",
                "TaxFileImportPlugin_13", "swc-hsas-business", new Object[0]);
        if (dyobjs != null) {
            if (("person").equals(dp.getName())) {
                // Only a person field with two or more candidates is resolved here; every other
                // case returns false.
                if (dyobjs.size() >= 2) {
                    // 如果找到多个人员，根据薪资档案那列在薪资档案表中补充人员信息
                    dyobj.getString("person");
                    // The salaryfile cell is read as text and used as the salary-file number in
                    // the query.
                    String salaryfileNumber = dyobj.getString("salaryfile");
                    SWCDataServiceHelper employeeServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");

                    //增加有效未删除状态过滤查询
                    QFilter filter = new QFilter("number", "=", salaryfileNumber);
                    // Leaves out records whose iscurrentversion is "-1". The number filter also
                    // goes through BaseDataHisHelper.addHisCurrFilter before the query.
                    QFilter notAbandonFilter = new QFilter("iscurrentversion", "!=", "-1");
                    BaseDataHisHelper.addHisCurrFilter(filter);
                    DynamicObject dynamicObject = employeeServiceHelper.queryOne("employee.person",
                        new QFilter[]{ filter, notAbandonFilter });
                    if (null != dynamicObject) {
                        dyobj.set(dp.getName(), dynamicObject.getDynamicObject("employee.person"));
                    } else {
                        logger.putRowError(rowIndex, msgNotExists);
                    }
                    // Returns true whether or not the person was found, so a row with several
                    // matching persons is handled here either way.
                    return true;
                }
            }
        }
        return false;
    }

}
