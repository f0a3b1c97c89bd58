/*
 * Builds the field-key descriptors (ImportEntityRel) used to import and export person data, salary
 * files and tax-file records, and opens the export progress dialog. Each salary or tax builder
 * follows the same path. It creates a main ImportEntity from one of the static field arrays, plus
 * any child entities, and wraps them in a SalaryFileImportEvent or SalaryFileExportEvent. It then
 * passes the event through an extension-point proxy that can change it. Every such builder except
 * the tax-temp import then calls dealImportEntityRel, which reshapes only the main entity's keys
 * from the salary-file extension field configuration, queried again on each call. The class holds
 * no instance state; the static arrays and the export column map are shared by all calls.
 */
package kd.swc.hsas.business.dataport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtService;
import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtService;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileExportEvent;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileImportEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

import org.apache.commons.collections4.CollectionUtils;

public class PersonImportHelper {

	private static final String[] PERSON_FIELDS = {
			// 工号,姓名,证件类型,证件号码,出生日期
			"empnumber", "name", "credentialstype.number", "credentialsnumber", "birthday"
			
	};
	private static final String[] PERSONAL_INFO_FIELDS = {
			"phone", "peremail", "nationality.name", "gender", "marriagestatus.name", "workplace.name",
			"joincompanydate", "beginservicedate"
	};
	private static final String[] EMP_POS_INFO_FIELDS = {
			"enterprise.name", "laborreltype.name", "position.number", "adminorg.number", "isprimary", "postype.name",
			"posstartdate", "posenddate"
	};
	private static final String[] DEP_EMP_FIELDS = {
			"orgteam.name", "dutyworkroles.name", "otclassify.number", "cmpemp.number", "isprimary",
			"postype.name", "startdate",
			"enddate", "assignno"
	};
	/**
	 * Fields of the hsas_empposinfoent child entity; getPersonChildEntities ties that entity to
	 * hsas_empposinfo through empposinfo rather than to hsas_person.
	 */
	private static final String[] EMP_POS_INFO_ENT_FIELDS = {
			"laborrelstatus.name", "org.number", "jobscm.name", "job.number", "joblevel.name", "jobgrade.name",
			"entrydate", "regulardate", "quitdate", "lastworkdate", "lastworkday"
	};
	/**
	 * Main salary-file import keys. The tax-linked import copies this array and appends
	 * addtaxfilecheckbox, so any key added here also reaches that import.
	 */
	private static final String[] SALARY_FILE_FIELDS_IMPORT = {
			"number", "employee.empnumber", "depemp.number", "org.number", "payrollregion.number",
			"depcytype.number", "payrollgroup.name", "adminorg.number", "empgroup.number", "salarycalcstyle.name",
			"startpaydate", "bsed", "isupdatepayenddate", "changereason.name"
	};
	//薪酬档案导入和导出字段保持一致
	private static final String[] SALARY_FILE_FIELDS_FOR_TAXFILE_IMPORT = {
			"number", "employee.empnumber", "depemp.number", "org.number", "payrollregion.number",
			"depcytype.number", "payrollgroup.name", "adminorg.number", "empgroup.number", "salarycalcstyle.name",
			"startpaydate", "bsed", "changereason.name"
	};
	/**
	 * Default salary-file export columns in output order. It contains every column that
	 * SALARYFILE_EXPORT_FIELD_MAP expands to, so a disabled import key can have its columns
	 * removed from this list by name.
	 */
	private static final String[] SALARY_FILE_FIELDS_EXPORT = {
			"number", "employee.person.name", "employee.empnumber", "firstbsed", "bsled", "salarycalcstyle.name",
			"salarycalcstyle.number", "paystatus", "org.name", "org.number", "payrollregion.name",
			"payrollregion.number", "payrollgroup.name", "payrollgroup.number", "depcytype.name", "depcytype.number",
			"adminorg.name", "adminorg.number", "isescrowstaff", "empgroup.name", "empgroup.number", "startpaydate", "depemp.showname", "depemp.number", "depemp.orgteam.name", "depemp.orgteam.number",
			"managingscope.managingscope.name", "status", "changereason.name", "modifier.name", "modifytime", "creator.name", "createtime"
	};
	/**
	 * Serves both the tax-temp child of the linked import and the tax-temp export, so both sides
	 * use the same columns.
	 */
	private static final String[] TAX_FILE_TMP_IMPORT = { // 与税务档案保持一致
			"number", "org.number", "taxregion.number", "empgroup.number", "taxunit.number", "isescrowstaff", "taxpayertype", "emptype", "empdate", "empsituation", "isdeductexps", "bsed"
	};

	/**
	 * Display-side columns (names rather than numbers) used only for the itc_taxfile child of
	 * getSalaryAndTaxExportEntityRel.
	 */
	private static final String[] TAX_FILE_TMP_EXPORT = { // 与税务档案保持一致
			"number", "org.name", "taxregion.name", "empgroup.name", "taxunit.name", "taxunit.admindivision.name",
			"isescrowstaff", "taxpayertypetmp.name", "emptypetmp.name", "empdatetmp", "empsituationtmp",
			"isdeductexpstmp", "bsed"
	};

	// 导出时固定放在最后的字段
	private static final List<String> SALARYFILE_LAST_EXPORT_FIELD = Arrays.asList (new String[]{
			// 薪资管理范围 状态 修改人 修改时间  创建人 创建时间
			"managingscope.managingscope.name", "status", "modifier.name", "modifytime", "creator.name", "createtime"
	});

	/**
	 * 薪酬档案导入字段与导出列的对应关系：
	 * 导出时一个导入字段可对应多个导出列，如 employee.empnumber 对应 employee.person.name、employee.empnumber。
	 */
	private static Map<String, List<String>> SALARYFILE_EXPORT_FIELD_MAP = new HashMap<String, List<String>>(16);

    static {
		// Used only in export mode of dealImportEntityRel, where a configured import key is
		// replaced by its listed columns in that order. For example, bsed becomes firstbsed and
		// bsled, and disabling bsed removes both of those columns.
		SALARYFILE_EXPORT_FIELD_MAP.put ("number", Collections.singletonList ("number"));
		SALARYFILE_EXPORT_FIELD_MAP.put ("employee.empnumber", Arrays
				.asList (new String[]{"employee.person.name", "employee.empnumber"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("depemp.number", Arrays
				.asList (new String[]{"depemp.showname", "depemp.number", "depemp.orgteam.name",
						"depemp.orgteam.number"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("org.number", Arrays.asList (new String[]{"org.name", "org.number"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("payrollregion.number", Arrays
				.asList (new String[]{"payrollregion.name", "payrollregion.number"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("depcytype.number", Arrays
				.asList (new String[]{"depcytype.name", "depcytype.number"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("payrollgroup.name", Arrays
				.asList (new String[]{"payrollgroup.name", "payrollgroup.number"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("adminorg.number", Arrays
				.asList (new String[]{"adminorg.name", "adminorg.number", "isescrowstaff"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("empgroup.number", Arrays
				.asList (new String[]{"empgroup.name", "empgroup.number"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("salarycalcstyle.name", Arrays
				.asList (new String[]{"salarycalcstyle.name", "salarycalcstyle.number", "paystatus"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("startpaydate", Collections.singletonList ("startpaydate"));
		SALARYFILE_EXPORT_FIELD_MAP.put ("bsed", Arrays.asList (new String[]{"firstbsed", "bsled"}));
		SALARYFILE_EXPORT_FIELD_MAP.put ("changereason.name", Collections.singletonList ("changereason.name"));
    }

	/**
	 * Person import carries the hsas_person main entity plus three children; unlike the salary
	 * builders it calls no extension hook and applies no configuration reshaping.
	 */
	public static ImportEntityRel getPersonImportEntityRel() {
		ImportEntity personEntity =
				new ImportEntity("hsas_person", "hsas", PERSON_FIELDS);
		List<ImportEntity> otherEntities = getPersonChildEntities();
		return new ImportEntityRel(personEntity, otherEntities, true);
	}

	/**
	 * The first two children name hsas_person and person in their trailing arguments, the third
	 * names hsas_empposinfo and empposinfo; the list order is the order they are passed to
	 * ImportEntityRel.
	 */
	private static List<ImportEntity> getPersonChildEntities() {
		List<ImportEntity> importEntities = new ArrayList<>(10);
		ImportEntity personalInfoEntity =
				new ImportEntity("hsas_personalinfo", "hsas", PERSONAL_INFO_FIELDS, "hsas_person", "person");
		ImportEntity empPosInfoEntity =
				new ImportEntity("hsas_depemp", "hsas", DEP_EMP_FIELDS, "hsas_person", "person");
		ImportEntity empPosInfoEntEntity = new ImportEntity("hsas_empposinfoent", "hsas",
				EMP_POS_INFO_ENT_FIELDS, "hsas_empposinfo", "empposinfo");
		importEntities.add(personalInfoEntity);
		importEntities.add(empPosInfoEntity);
		importEntities.add(empPosInfoEntEntity);
		return importEntities;
	}

	/**
	 * Returns the text after the last slash, e.g. "a/b/file.xlsx" gives "file.xlsx". String.split
	 * drops trailing empty parts, so "a/b/" gives "b". A string made only of slashes yields an
	 * empty array and the index throws ArrayIndexOutOfBoundsException; a null url throws
	 * NullPointerException.
	 */
	public static String getImportFileName(String url) {
		String[] splitUrl = url.split("\\/");
		return splitUrl[splitUrl.length - 1];
	}

	/**
	 * <p>
	 * 向扩展点设置导入实体，并调用扩展插件的afterBuildSalaryFileImportEntityRel方法，然后
	 * 根据薪资档案扩展字段配置调整导入实体。最终返回导入实体。
	 * </p>
	 *
	 * @return 导入实体
	 */
	public static ImportEntityRel getSalaryFileImportEntityRel() {
		// 组装导入实体关系，personEntity即薪酬档案实体
		ImportEntity personEntity =
				new ImportEntity("hsas_salaryfile", "hsas", SALARY_FILE_FIELDS_IMPORT,"import_save");
		ImportEntityRel importEntityRel = new ImportEntityRel(personEntity, Collections.emptyList(), true);

		// 通过使用沙盒环境api, 设置扩展插件
		SalaryFileImportEvent args = new SalaryFileImportEvent(importEntityRel);
		// The lambda returns null, so any hook's effect must be made on args. The method then
		// reads the relation back from args instead of the local variable, so whatever the hook
		// left in the event is what gets reshaped and returned.
		ISalaryFileImportExtService iSalaryFileImportExtService = new SalaryFileImportExtService();
		HRPluginProxy<ISalaryFileImportExtService> hrPluginProxy = HRPlugInProxyFactory
				.create(iSalaryFileImportExtService, ISalaryFileImportExtService.class,
						"kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtService"
								+ "#afterBuildSalaryFileImportEntityRel",
						null);
		hrPluginProxy.callReplaceIfPresent(iSalaryFileImportExt -> {
			iSalaryFileImportExt.afterBuildSalaryFileImportEntityRel(args);
			return null;
		});

		// 根据薪酬档案扩展字段配置信息 处理动态字段
		dealImportEntityRel(args.getImportEntityRel(), "import");
		return args.getImportEntityRel();
	}

	/**
	 * <p>
	 * 薪酬档案导入时联动更新税务档案
	 * </p>
	 */
	public static ImportEntityRel getSalaryAndTaxTempImportEntityRel() {
		// Arrays.copyOf pads the new last slot with null, which the next line fills with
		// addtaxfilecheckbox; the shared constant itself is left unchanged.
		String[] fileds = Arrays.copyOf(SALARY_FILE_FIELDS_IMPORT, SALARY_FILE_FIELDS_IMPORT.length + 1);
		fileds[SALARY_FILE_FIELDS_IMPORT.length] = "addtaxfilecheckbox";
		ImportEntity salaryFileEntity =
				new ImportEntity("hsas_salaryfile", "hsas", fileds,"import_save");

		// Passes addtaxfilecheckbox as well, the same key appended to the main entity.
		// dealImportEntityRel keeps that key on the main entity even when the configuration leaves
		// it out.
		ImportEntity taxFileEntity =
				new ImportEntity("hsas_taxfiletmp", "hsas", TAX_FILE_TMP_IMPORT, "hsas_salaryfile",
						"salaryfile", "addtaxfilecheckbox","import_save");

		List<ImportEntity> otherEntities = Lists.newArrayList(taxFileEntity);
		ImportEntityRel importEntityRel = new ImportEntityRel(salaryFileEntity, otherEntities, true);

		SalaryFileImportEvent args = new SalaryFileImportEvent(importEntityRel);
		ISalaryFileImportExtService iSalaryFileImportExtService = new SalaryFileImportExtService();
		HRPluginProxy<ISalaryFileImportExtService> hrPluginProxy =
				HRPlugInProxyFactory.create(iSalaryFileImportExtService, ISalaryFileImportExtService.class,
						"kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtService"
								+ "#afterBuildSalaryAndTaxTempImportEntityRel", null);
		hrPluginProxy.callReplaceIfPresent(iSalaryFileImportExt -> {
			iSalaryFileImportExt.afterBuildSalaryAndTaxTempImportEntityRel(args);
			return null;
		});

		// 根据薪酬档案扩展字段配置信息 处理动态字段
		dealImportEntityRel(args.getImportEntityRel(), "import");

		return args.getImportEntityRel();
	}

	/**
	 * <p>
	 * 通过SalaryFileExportEvent获取导出实体关系
	 * </p >
	 */
	public static ImportEntityRel getSalaryFileExportEntityRel() {
		//组装导出实体关系，personEntity即薪酬档案实体
		ImportEntity personEntity =
				new ImportEntity("hsas_salaryfile", "hsas", SALARY_FILE_FIELDS_EXPORT);
		// Export without a tax child: main keys come from SALARY_FILE_FIELDS_EXPORT, then the
		// hook, then export-mode reshaping.
		ImportEntityRel importEntityRel = new ImportEntityRel(personEntity, Collections.emptyList(), true);
		//通过使用沙盒环境api，设置扩展插件
		SalaryFileExportEvent args = new SalaryFileExportEvent(importEntityRel);
		ISalaryFileExportExtService iSalaryFileExportExtService = new SalaryFileExportExtService();
		HRPluginProxy<ISalaryFileExportExtService> hrPluginProxy =
				HRPlugInProxyFactory.create(iSalaryFileExportExtService, ISalaryFileExportExtService.class,
						"kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtService"
								+ "#afterBuildSalaryFileExportEntityRel", null);
		hrPluginProxy.callReplaceIfPresent(iSalaryFileExportExt -> {
			iSalaryFileExportExt.afterBuildSalaryFileExportEntityRel(args);
			return null;
		});
		// 根据薪酬档案扩展字段配置信息 处理动态字段
		dealImportEntityRel(args.getImportEntityRel(), "export");
		return args.getImportEntityRel();
	}

	/**
	 * Pairs the salary-file export with an itc_taxfile child. Only the main entity's keys go
	 * through dealImportEntityRel, so the tax columns stay exactly as TAX_FILE_TMP_EXPORT and the
	 * hook leave them.
	 */
	public static ImportEntityRel getSalaryAndTaxExportEntityRel() {
		ImportEntity salaryFileEntity =
				new ImportEntity("hsas_salaryfile", "hsas", SALARY_FILE_FIELDS_EXPORT);

		ImportEntity taxFileEntity =
				new ImportEntity("itc_taxfile", "itc", TAX_FILE_TMP_EXPORT, "hsas_salaryfile", "salaryfile");

		List<ImportEntity> otherEntities = Lists.newArrayList(taxFileEntity);
		ImportEntityRel importEntityRel = new ImportEntityRel(salaryFileEntity, otherEntities, true);

		SalaryFileExportEvent args = new SalaryFileExportEvent(importEntityRel);
		ISalaryFileExportExtService iSalaryFileExportExtService = new SalaryFileExportExtService();
		HRPluginProxy<ISalaryFileExportExtService> hrPluginProxy =
				HRPlugInProxyFactory.create(iSalaryFileExportExtService, ISalaryFileExportExtService.class,
						"kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtService"
								+ "#afterBuildSalaryAndTaxExportEntityRel", null);
		hrPluginProxy.callReplaceIfPresent(iSalaryFileExportExt -> {
			iSalaryFileExportExt.afterBuildSalaryAndTaxExportEntityRel(args);
			return null;
		});

		// 根据薪酬档案扩展字段配置信息 处理动态字段
		dealImportEntityRel(args.getImportEntityRel(), "export");

		return args.getImportEntityRel();
	}

	/**
	 * Uses the tax-import salary keys and the tax-temp import keys. Because reshaping runs in
	 * export mode, configured keys can expand through SALARYFILE_EXPORT_FIELD_MAP, so the main
	 * columns then no longer match the import array one to one.
	 */
	public static ImportEntityRel getSalaryAndTaxTempExportEntityRel() {
		ImportEntity salaryFileEntity =
				new ImportEntity("hsas_salaryfile", "hsas", SALARY_FILE_FIELDS_FOR_TAXFILE_IMPORT);

		ImportEntity taxFileEntity =
				new ImportEntity("hsas_taxfiletmp", "hsas", TAX_FILE_TMP_IMPORT, "hsas_salaryfile","salaryfile");

		List<ImportEntity> otherEntities = Lists.newArrayList(taxFileEntity);
		ImportEntityRel importEntityRel = new ImportEntityRel(salaryFileEntity, otherEntities, true);

		SalaryFileExportEvent args = new SalaryFileExportEvent(importEntityRel);
		ISalaryFileExportExtService iSalaryFileExportExtService = new SalaryFileExportExtService();
		HRPluginProxy<ISalaryFileExportExtService> hrPluginProxy =
				HRPlugInProxyFactory.create(iSalaryFileExportExtService, ISalaryFileExportExtService.class,
						"kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtService"
								+ "#afterBuildTaxTempExportEntityRel", null);
		hrPluginProxy.callReplaceIfPresent(iSalaryFileExportExt -> {
			iSalaryFileExportExt.afterBuildTaxTempExportEntityRel(args);
			return null;
		});

		// 根据薪酬档案扩展字段配置信息 处理动态字段
		dealImportEntityRel(args.getImportEntityRel(), "export");

		return args.getImportEntityRel();
	}

	/**
	 * <p>
	 * 获取税务档案导入实体
	 * </p>
	 */
	public static ImportEntityRel getTaxTempImportEntityRel() {
		// Starts with no fields at all, so any columns come only from the
		// afterBuildTaxTempImportEntityRel hook; the configuration reshaping is not applied here.
		ImportEntity taxFileEntity =
				new ImportEntity("hsas_taxfiletmp", "hsas", new String[0], "import_save");

		ImportEntityRel importEntityRel = new ImportEntityRel(taxFileEntity, Collections.emptyList(), true);

		SalaryFileImportEvent args = new SalaryFileImportEvent(importEntityRel);
		ISalaryFileImportExtService iSalaryFileImportExtService = new SalaryFileImportExtService();
		HRPluginProxy<ISalaryFileImportExtService> hrPluginProxy =
				HRPlugInProxyFactory.create(iSalaryFileImportExtService, ISalaryFileImportExtService.class,
						"kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtService"
								+ "#afterBuildTaxTempImportEntityRel", null);
		hrPluginProxy.callReplaceIfPresent(iSalaryFileImportExt -> {
			iSalaryFileImportExt.afterBuildTaxTempImportEntityRel(args);
			return null;
		});
		return args.getImportEntityRel();
	}


	/**
	 * 打开异步任务进度条，当前任务为导出
	 * @return 打开页面的pageId
	 */
	public static String openExportingPage(boolean isExportAll,IFormView formView) {
		// Opens the export progress form as a modal and returns that form's page id. targetpageid
		// hands it the caller's page id, and hastaxfileperm is copied from the caller's page
		// cache, so the caller must have stored it there before this call.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_salaryfile_exporting");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("hastaxfileperm", formView.getPageCache().get("hastaxfileperm"));
		showParameter
				.setCustomParam("entityName", ResManager.loadKDString("人员薪资档案", "PersonImportHelper_0", "swc-hsas-business", new Object[0]));
		showParameter.setCustomParam("targetpageid", formView.getPageId());
		showParameter.setCustomParam("isexportall", isExportAll);
		showParameter.setCustomParam("isimport", Boolean.FALSE);
		formView.showForm(showParameter);
		return showParameter.getPageId();
	}

	/**
	 * 查询薪资档案扩展字段配置信息
	 */
	private static DynamicObject[] getSalaryFileExtFields() {
		// Reads every configuration row, since the filter "1" = 1 matches all. The rows are sorted
		// by index ascending, and that order becomes the order of the specified keys in
		// dealImportEntityRel.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfileextfield");
		QFilter filter = new QFilter("1", "=", 1);
		return helper.query(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfileextfield"), new QFilter[] {filter}, "index asc");
	}

	/**
	 * 根据薪酬档案扩展字段配置信息 处理动态字段
	 * export 根据薪酬档案扩展字段 需要导出的列 字段
	 * import 根据薪酬档案扩展字段 需要导入的列 字段
	 */
	private static void dealImportEntityRel(ImportEntityRel args, String type) {
		// Only "export" and "import" reshape keys, through the isexport or isimport flag; any
		// other type returns with the keys untouched.
		String colKey;
		if ("export".equals(type)) {
			colKey = "isexport";
		} else if ("import".equals(type)) {
			colKey = "isimport";
		} else {
			return;
		}
		// 查询薪酬档案扩展字段
		DynamicObject[] extFieldArr = getSalaryFileExtFields();
		// With no configuration rows the main entity keeps its keys exactly as built.
		if (SWCArrayUtils.isEmpty(extFieldArr)) {
			// 薪酬档案扩展字段没有配置时直接返回
			return;
		}

		// 从薪酬档案扩展字段配置信息中摘取 指定的薪酬档案字段key（根据导入导出来摘取）
		List<String> specFieldKeys = new ArrayList<>(10);
		// 禁用的薪酬档案字段key（导出时需按导出列映射处理）
		List<String> disableFieldKeys = new ArrayList<>(10);
		// A row can be both flagged and disabled; it then lands in both lists and is dropped from
		// the specified keys further down.
		for (DynamicObject extField : extFieldArr) {
			String fieldKey = extField.getString("fieldkey");
			// 摘取指定的薪酬档案字段key
			if (extField.getBoolean(colKey)) {
				specFieldKeys.add (fieldKey);
			}
			// 摘取禁用的字段key
			if (!extField.getBoolean ("enable")) {
				disableFieldKeys.add (fieldKey);
			}
		}
		// This check runs before disabled keys are removed, so a configuration whose flagged keys
		// are all disabled still goes on to strip the disabled keys from the original list.
		if (CollectionUtils.isEmpty(specFieldKeys)) {
			// 没有需要强制导入或者强制导出的字段参数时 直接返回
			return;
		}

		// 处理指定的字段Key，根据薪酬档案字段过滤掉非法的field
		filterIllegalFieldKey(specFieldKeys);

		// 薪资档案原字段key
		String[] fieldKeyArr = args.getMainEntity().getFieldKey();
		// A mutable copy is needed because Arrays.asList is fixed-size and the list is later
		// shrunk and grown.
		List<String>  fieldKeys = new ArrayList<>(fieldKeyArr.length);
		fieldKeys.addAll(Arrays.asList(fieldKeyArr));

		// 导入导出的字段需要去掉禁用key
		if (CollectionUtils.isNotEmpty (disableFieldKeys)) {
			// specFieldKeys去掉已经禁用的字段
			specFieldKeys.removeAll(disableFieldKeys);
			// 取消禁用的字段
			if ("export".equals(type)) {
				// 针对导出，一个字段对应多个导出列，如 employee.empnumber：employee.person.name，employee.empnumber；
				disableFieldKeys.forEach(key -> {
					// A mapped key removes all its columns. An unmapped key is removed with
					// List.remove, which drops only its first occurrence.
					if (SALARYFILE_EXPORT_FIELD_MAP.containsKey(key)) {
						fieldKeys.removeAll(SALARYFILE_EXPORT_FIELD_MAP.get(key));
					} else { // 没有映射的字段直接去掉
						fieldKeys.remove(key);
					}
				});
			} else {
				// 导入直接去掉
				fieldKeys.removeAll (disableFieldKeys);
			}
		}

		// Example: specified [number, employee.empnumber] becomes [number, employee.person.name,
		// employee.empnumber, ...] plus the six fixed-last columns. Removing the key first and
		// subtracting what is already present keeps a column that is listed twice from being
		// inserted twice. Each entry inserts at the key's own index, so the HashMap iteration
		// order does not change the relative order of the configured keys.
		if ("export".equals(type)) {
			// 将指定字段按导出列映射展开
			for (Map.Entry<String, List<String>> entry : SALARYFILE_EXPORT_FIELD_MAP.entrySet ()) {
				// 用对应的导出列替换原字段key，位置不变
				int index = specFieldKeys.indexOf (entry.getKey ());
				// Keys that were not configured, or were removed as disabled, are skipped here and
				// their columns are not added.
				if (-1 == index) {
					continue;
				}
				specFieldKeys.remove (entry.getKey ());
				specFieldKeys.addAll (index, CollectionUtils.subtract(entry.getValue(), specFieldKeys));
			}
			// 固定字段 放在集合的最后
			specFieldKeys.addAll (SALARYFILE_LAST_EXPORT_FIELD);
		}

		// 取字段key的差集 fieldKeys - specFieldKeys，即原字段中不在指定字段内的key
		Collection<String> subtractList1 = CollectionUtils.subtract(fieldKeys, specFieldKeys);
		// The linkage checkbox is taken out of the difference so that it alone never forces the
		// original-key branch; it is added back at the end only if it was present and the resulting
		// key list does not already hold it.
		boolean existsTaxFileField = subtractList1.remove("addtaxfilecheckbox");
		// Chooses between the two key orders. Example: original [a, b, d] and specified [b, c].
		// Here d is not specified, so the original order is kept and c is appended, giving [a, b,
		// d, c]. With original [a, b] and specified [b, a, c], nothing is left over and the
		// specified order [b, a, c] wins.
		List<String> resList;
		// The checkbox was already taken out of the difference above, so its presence alone never
		// selects this branch.
		if (CollectionUtils.isNotEmpty(subtractList1)) { // 原字段中存在未被指定的字段
			// 取字段key的差集 specFieldKeys - fieldKeys，原字段key中没有而指定扩充字段中存在的字段key，该key需要额外补充到fieldkeys中
			Collection<String> subtractList2 = CollectionUtils.subtract(specFieldKeys, fieldKeys);
			// 将需要补充到key添加到原字段key集合中，得到新的导入导出字段key集合
			fieldKeys.addAll(subtractList2);
			// The original order is kept; specified keys missing from it are appended in
			// configuration order.
			resList = fieldKeys;
		} else {
			// Every original key is covered, so the configured order, including any export
			// expansion and the fixed-last columns, becomes the final key order.
			resList = specFieldKeys;
		}
		// This check prevents the checkbox from appearing twice when the resulting key list
		// already holds addtaxfilecheckbox.
		if (existsTaxFileField && !resList.contains("addtaxfilecheckbox")) {
			// 最后将联动更新的字段加入导入字段key中（排除联动字段在扩展字段配置信息中的情况）
			resList.add("addtaxfilecheckbox");
		}

		// 处理过的赋值为导出实体的字段key
		args.getMainEntity().setFieldKey(resList.toArray(new String[0]));
	}

	/**
	 * 过滤非法的字段key
	 * 带"."的字段只允许两层，且第一层为薪资档案字段、第二层为name、number或empnumber，如 employee.empnumber
	 */
	private static void filterIllegalFieldKey(List<String> specFieldKeys) {
		// 获取薪酬档案实体字段
		Set<String> salaryFileFields = new HashSet<> (SWCHisBaseDataHelper.getFields (EntityMetadataCache.getDataEntityType ("hsas_salaryfile")));
		// Removing through the iterator lets entries be deleted during the loop without a
		// ConcurrentModificationException.
		for(Iterator<String> iterator = specFieldKeys.iterator(); iterator.hasNext();) {
			String fieldKey = iterator.next();
			if (fieldKey.contains(".")) {
				// Example: "org.number" is kept when org is a salary-file field.
				// "employee.person.name" splits into three parts and is dropped, and "a..b" also
				// yields three parts. Three-level export columns therefore only enter through
				// SALARYFILE_EXPORT_FIELD_MAP, which is applied after this filter.
				String[] arr = fieldKey.split("\\.");
				if (SWCArrayUtils.isEmpty (arr) || arr.length != 2) {
					iterator.remove ();
				} else if (!salaryFileFields.contains (arr[0])
						|| !("name".equals (arr[1]) || "number".equals (arr[1]) || "empnumber".equals (arr[1]))) {
					// A two-part key survives only if its first part is a salary-file field and
					// its second part is name, number or empnumber.
					iterator.remove ();
				}
			} else {
				// A key without a dot must be a field of hsas_salaryfile as reported by the entity
				// metadata, or it is removed.
				if (!salaryFileFields.contains (fieldKey)) {
					iterator.remove ();
				}
			}

		}
	}
}
