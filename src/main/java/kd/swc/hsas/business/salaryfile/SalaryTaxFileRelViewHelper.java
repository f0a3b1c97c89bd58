/*
 * Supports a salary file form that embeds a personal income tax file sub-form. showOrHideTaxFile
 * decides whether the tax form is shown from two checks, whether the region has tax calculation
 * enabled and whether the user has the add permission. It opens the form once in a container and
 * keeps its page id in the page cache under TAX_FILE_PAGE_ID, which every later method uses to
 * find the tax view. Values flow from salary fields to tax fields through the static mapping, both
 * when the form is embedded and on later salary changes. Tax field edits are checked against the
 * salary form through the reverse mapping. Before saving, standardValidate checks required fields
 * and the salary-tax relation, and saveTaxFile copies salary data into a temporary tax record,
 * pushes it to the tax interface and caches the resulting ids.
 */
package kd.swc.hsas.business.salaryfile;

import com.kingdee.bos.ctrl.common.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @describtion: 人员薪资档案中添加了个税档案页面时的公共类
 */
public class SalaryTaxFileRelViewHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelViewHelper.class);
    /**
     * Maps a salary field key to one or more tax field keys, written comma-separated; it is filled
     * once in the static block and read by every sync method.
     */
    private static final Map<String, String> SALARY_TAX_FIELD_MAPPING = new HashMap<>(8);
    /**
     * Reverse of the salary-to-tax mapping, used by propertyOfTaxChanged to find which salary
     * field a tax field must agree with.
     */
    private static final Map<String, String> TAX_SALARY_FIELD_MAPPING = new HashMap<>(8);

    public static final String FIELD_NAME_ADD_TAX_FILE_CHECKBOX = "addtaxfilecheckbox";
    public static final String TAX_FILE_PAGE_ID = "taxFilePageId";
    public static final String HSAS_TAX_FILE_TMP = "hsas_taxfiletmp";
    public static final String HSAS_ADD_TAX_FILE_TMP = "hsas_addtaxfiletmp";
    public static final String BTN_SAVE_TAX_FILE = "savetaxfile";
    public static final String ADD_TAX_FILE_FLEX = "addtaxfileflex";
    public static final String HSAS_SALARY_TAX_FILE_REL = "hsas_salarytaxfilerel";
    public static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    public static final int TODO_VALIDATE = 0b01;
    public static final int TODO_SAVE = 0b10;
    public static final int TODO_VALIDATE_AND_SAVE = 0b11;

    static {
        SALARY_TAX_FIELD_MAPPING.put("payrollregion", "taxregion");
        SALARY_TAX_FIELD_MAPPING.put("bsed", "bsed");

        // 建立个税字段到薪资字段的反向映射
        for (Map.Entry<String, String> entry : SALARY_TAX_FIELD_MAPPING.entrySet()) {
            // Each comma-separated tax field gets its own reverse entry, so the current mapping
            // gives taxregion→payrollregion and bsed→bsed; if two salary fields named the same tax
            // field, the one iterated last in the HashMap would win.
            final String[] split = StringUtils.split(entry.getValue(), ",");
            for (String field : split) {
                TAX_SALARY_FIELD_MAPPING.put(field, entry.getKey());
            }
        }

    }

    /**
     * 显示或隐藏个税
     *
     * @param view
     */
    public static void showOrHideTaxFile(IFormView view) {
        // The region id drives both the tax calculation switch and the countryIdForTax value
        // handed to the embedded form.
        final long countryId = view.getModel().getDataEntity().getLong("payrollregion.id");
        final boolean hasPerm = enableTaxCal(countryId) && hasTaxFileAddPerm();
        // With tax calculation off or no add permission, the checkbox is forced false and all tax
        // controls are hidden, so saveTaxFile later returns success without touching tax data.
        if (!hasPerm) {
            view.getModel().getDataEntity().set(FIELD_NAME_ADD_TAX_FILE_CHECKBOX, Boolean.FALSE);
            view.setVisible(Boolean.FALSE, new String[] {BTN_SAVE_TAX_FILE, ADD_TAX_FILE_FLEX, FIELD_NAME_ADD_TAX_FILE_CHECKBOX});
            // 个税控件不存在，直接隐藏控件
            return;
        }
        view.setVisible(Boolean.TRUE, new String[] {FIELD_NAME_ADD_TAX_FILE_CHECKBOX});

        // A missing or zero salaryFileId means the salary file is being created; the cast expects
        // the custom parameter to be a Long.
        final Long salaryFileId = (Long)view.getFormShowParameter().getCustomParam("salaryFileId");
        final DynamicObject dataEntity = view.getModel().getDataEntity();
        if (salaryFileId == null || Long.valueOf(0L).equals(salaryFileId)) {
            // 调整为新增
            view.setVisible(Boolean.FALSE, new String[] {BTN_SAVE_TAX_FILE});
            view.setVisible(Boolean.TRUE, new String[] {"bar_save"});
        } else {
            // 调整为编辑
            view.setEnable(Boolean.FALSE, new String[] {"fieldsetpanelap"});
            view.setVisible(Boolean.FALSE, new String[] {FIELD_NAME_ADD_TAX_FILE_CHECKBOX, "bar_save"});
            view.setVisible(Boolean.TRUE, new String[] {BTN_SAVE_TAX_FILE});
            dataEntity.set(FIELD_NAME_ADD_TAX_FILE_CHECKBOX, Boolean.TRUE);
            view.getModel().updateCache();
        }

        // In add mode this is whatever the user ticked; in edit mode it was just set true above.
        final boolean addTaxFileFlag = dataEntity.getBoolean(FIELD_NAME_ADD_TAX_FILE_CHECKBOX);
        if (!addTaxFileFlag) {
            view.setVisible(Boolean.FALSE, new String[] {ADD_TAX_FILE_FLEX});
            // Dropping the cached page id means that ticking the checkbox again embeds a fresh tax
            // form instead of reusing the old one.
            view.getPageCache().remove(TAX_FILE_PAGE_ID);
            return;
        }

        // The tax form is embedded only once per page; countryIdForTax must be cached first
        // because embedTaxFileAdd reads it from the page cache.
        if (view.getPageCache().get(TAX_FILE_PAGE_ID) == null) {
            view.getPageCache().put("countryIdForTax", String.valueOf(countryId));
            embedTaxFileAdd(view);
        }

        view.setVisible(Boolean.TRUE, new String[] {ADD_TAX_FILE_FLEX});

    }

    /**
     * 根据权限动态修改高度显示
     *
     * @param showParameter
     */
    public static void resetHeight(FormShowParameter showParameter) {
        // Ensures an open style and inline CSS exist before the height is set, then passes the
        // permission result to the opened form as hasTaxPerm; users with permission get the taller
        // 628px layout to fit the tax section.
        OpenStyle style;
        StyleCss cssValue;

        style = showParameter.getOpenStyle();
        style = style == null ? new OpenStyle() : style;
        showParameter.setOpenStyle(style);

        cssValue = style.getInlineStyleCss();
        cssValue = cssValue == null ? new StyleCss() : cssValue;
        style.setInlineStyleCss(cssValue);

        final boolean hasPerm = hasTaxFileAddPerm();
        showParameter.setCustomParam("hasTaxPerm", hasPerm);
        if (hasPerm) {
            cssValue.setHeight("628px");
        } else {
            cssValue.setHeight("420px");
        }
    }

    /**
     * 根据人员薪资档案信息初始化人员个税档案
     * 
     * @param view
     * @param taxFileView
     */
    public static void initTaxFileBySalaryFile(IFormView view, IFormView taxFileView, boolean force) {
        // Copies salary values only into tax fields that are still empty, so anything already
        // entered on the tax form is kept.
        if (taxFileView == null) {
            return;
        }

        final IDataModel model = view.getModel();
        final IDataModel taxModel = taxFileView.getModel();

        for (Map.Entry<String, String> entry : SALARY_TAX_FIELD_MAPPING.entrySet()) {
            final String mapping = entry.getValue();
            final String[] split = StringUtils.split(mapping, ",");
            for (String field : split) {
                if (ObjectUtils.isEmpty(taxModel.getValue(field))) {
                    taxModel.setValue(field, model.getValue(entry.getKey()));
                }
            }

        }

        // The tax view's cache is updated and its pending actions are sent through the parent view
        // so the client shows the new values.
        taxFileView.getModel().updateCache();
        view.sendFormAction(taxFileView);
    }

    /**
     * 当人员薪资档案关注的属性改变之后，需要同步修改个税档案上对应的属性
     * 
     * @param view
     * @param fieldKey 监听到的属性名
     * @param newValue 属性新值
     * @param oldValue 属性旧值
     */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Object newValue, Object oldValue) {

        // Toggling the checkbox only re-evaluates visibility; there is no field to sync.
        if (FIELD_NAME_ADD_TAX_FILE_CHECKBOX.equals(fieldKey)) {
            showOrHideTaxFile(view);
            return;
        }

        // A region change re-evaluates visibility and then falls through to sync the new region
        // into the tax form's taxregion.
        if ("payrollregion".equals(fieldKey)) {
            // 隐藏/显示个税
            showOrHideTaxFile(view);
        }

        final String taxFieldMapping = SALARY_TAX_FIELD_MAPPING.get(fieldKey);
        if (taxFieldMapping == null) {
            return;
        }

        // The tax view is found through the cached page id; without an embedded form there is
        // nothing to sync.
        final IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
        if (taxFileView == null) {
            return;
        }

        // A tax field is overwritten when it is empty, when it still holds the old salary value,
        // or when its lock string contains "new". Example: bsed changes from A to B; a tax bsed of
        // A becomes B, while a tax bsed of C the user typed stays C unless the field is locked
        // that way.
        final String[] split = StringUtils.split(taxFieldMapping, ",");
        for (String field : split) {
            final String lockVal = taxFileView.getControl(field).getLock();
            final Object taxValue = taxFileView.getModel().getValue(field);
            // 如果为空或者值相等，直接赋值
            // 如果对应的字段处于锁定状态，在保存的时候应该不会走到这里(此处报上人员薪资档案页面可能处于编辑页面，而个税档案处于新增页面的场景，
            // 此时锁定的字段不会同步修改)
            if (ObjectUtils.isEmpty(taxValue) || ObjectUtils.nullSafeEquals(oldValue, taxValue)
                    || (lockVal != null && lockVal.contains("new"))) {
                taxFileView.getModel().setValue(field, newValue);
            }
        }
        taxFileView.getModel().updateCache();
        view.sendFormAction(taxFileView);
    }

    /**
     * 属性修改后的交互逻辑：个税档案字段与对应的人员薪资档案字段值不一致时给出提示
     */
    public static void propertyOfTaxChanged(IFormView view, IDataEntityProperty property, Object newValue) {
        IFormView parentView = view.getParentView();
        // Only the add-salary-file parent form gets the mismatch check; in any other host this
        // method does nothing.
        if (!"hsas_addsalaryfile".equals(parentView.getFormShowParameter().getFormId())) {
            return;
        }

        // 获取到对应的人员薪资档案字段
        final String fieldKey = property.getName();
        final String salaryFieldMapping = TAX_SALARY_FIELD_MAPPING.get(fieldKey);
        if (salaryFieldMapping == null) {
            return;
        }

        final Object salaryFieldValue = parentView.getModel().getDataEntity().get(salaryFieldMapping);
        // No message when the values already match or the salary side has no value to compare
        // against.
        if (ObjectUtil.equals(salaryFieldValue, newValue) || ObjectUtils.isEmpty(salaryFieldValue)) {
            return;
        }

        // Focus is taken off the edited field before the confirmation message is shown.
        final Control control = view.getControl(fieldKey);
        if (control instanceof FieldEdit) {
            ((FieldEdit)control).setFocus(false);
        }

        final IDataEntityProperty salaryProperty = parentView.getModel().getProperty(salaryFieldMapping);
        showConfirm(view, property, salaryProperty);
    }

    /**
     * 在保存按钮点击前，对页面中的必填项和其它业务要求的字段校验
     * 
     * @param view 单据视图
     */
    public static boolean standardValidate(IFormView view) {
        // Collects entries of the form “name”， for each failing required field; the trailing
        // separator is cut before the message is built.
        final StringBuilder query = new StringBuilder();
        // The add permission is checked before anything else, so a user without it can never pass
        // validation.
        if (!hasTaxFileAddPerm()) {
            view.showTipNotification(ResManager.loadKDString("您没有“人员个税档案”的“新增”权限。",
                    "SalaryFileTaxAddNewPlugin_34", SWC_HSAS_BUSINESS, new Object[0]));
            return false;
        }

        final IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
        if (taxFileView != null) {

            final Set<String> validFields = new HashSet<>(16);
            validateRequiredFiled(taxFileView, query, validFields);
            if (query.length() > 0) {
                query.delete(query.length() - 1, query.length());
                view.showErrorNotification(ResManager.loadKDString("请按要求填写：{0}。", "SalaryFileTaxAddNewPlugin_4",
                    SWC_HSAS_BUSINESS, new Object[] {query.toString()}));
                view.sendFormAction(taxFileView);
                return false;
            }

            final DynamicObject taxFile = taxFileView.getModel().getDataEntity();

            final Long salaryFileId = (Long)view.getFormShowParameter().getCustomParam("salaryFileId");
            // Both files count as new when the salary file has no id yet, which changes how
            // validateRel checks the relation.
            final boolean bothAdd = salaryFileId == null || salaryFileId == 0L;

            final BaseResult<Object> valResult =
                SalaryTaxFileRelServiceHelper.validateRel(view.getModel().getDataEntity(), null, bothAdd, null,
                    taxFile.getDate("bsed"), new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL), false);
            if (!valResult.isSuccess()) {
                view.showErrorNotification(valResult.getMessage());
                view.sendFormAction(taxFileView);
                return false;
            }
        }

        view.sendFormAction(taxFileView);
        return true;
    }

    /**
     * 将新增个税档案页面的数据同步到临时表，并提交到个税接口
     * 
     * @param view 人员薪资档案视图
     * @param todoType 动作类型
     * @param taxOnly 是否仅保存个税
     */
    public static BaseResult<DynamicObject> saveTaxFile(IFormView view, long salaryFileId, int todoType,
        boolean taxOnly) {
        final DynamicObject salaryEntity = view.getModel().getDataEntity();

        final boolean addTaxFileFlag = salaryEntity.getBoolean(FIELD_NAME_ADD_TAX_FILE_CHECKBOX);
        final long countryId = salaryEntity.getLong("payrollregion.id");
        // Returns success with null data when the checkbox is off or the region has no tax
        // calculation, so callers treat "no tax file" as a successful save.
        if (!addTaxFileFlag || !enableTaxCal(countryId)) {
            // 没有个税或者不需要
            return BaseResult.success(null);
        }

        final IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
        if (taxFileView == null) {
            return BaseResult.fail(
                ResManager.loadKDString("请添加个税档案数据。", "SalaryFileTaxAddNewPlugin_8", SWC_HSAS_BUSINESS, new Object[0]));
        }
        DynamicObject taxEntity = taxFileView.getModel().getDataEntity();

        // A temporary id cached by an earlier attempt is reused, so retries write to the same
        // temporary record instead of creating another one.
        final String taxFileIdStr = view.getPageCache().get("taxFileId");
        final long taxFileTmpId;
        if (SWCStringUtils.isEmpty(taxFileIdStr)) {
            // 生成个税档案临时数据
            taxFileTmpId = ORM.create().genLongId(HSAS_TAX_FILE_TMP);
        } else {
            taxFileTmpId = Long.parseLong(taxFileIdStr);
        }

        // 临时数据中加入薪资档案数据
        final SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        taxEntity = SalaryTaxFileRelServiceHelper.copySalaryPropToTax(dataServiceHelper, salaryEntity, taxEntity,
            salaryFileId, taxFileTmpId);

        // 添加薪资档案的数据到临时表，并提交
        BaseResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.pushTaxFileToItc(taxEntity, todoType);
        // A validate-only call returns the interface result right away, with no cleanup of
        // temporary data, no cache updates and no backup; for saves, a success or equal-success
        // result has its temporary data cleared and the tax file stored.
        if (todoType == TODO_VALIDATE) {
            // 仅接口校验
            return result;
        }

        // 保存的时候处理
        if (result.isSuccess() || result.isEqualSuccess()) {
            // 成功保存人员个税档案后，需要删除个税档案的临时数据，并保存人员个税档案
            SalaryTaxFileRelServiceHelper.dealSuccessRecords(dataServiceHelper, Collections.singletonList(result.getData()));
        }

        // Recording both ids lets later saves on this page treat the salary file as existing and
        // reuse the temporary id; showOrHideTaxFile then switches the form into the edit layout.
        view.getFormShowParameter().setCustomParam("salaryFileId", salaryFileId);
        view.getPageCache().put("salaryFileId", String.valueOf(salaryFileId));
        view.getPageCache().put("taxFileId", String.valueOf(taxFileTmpId));

        showOrHideTaxFile(view);

        // A failure flagged as continuable means the interface produced data that was not saved,
        // so the temporary record is backed up without running validation.
        if (!result.isSuccess() && result.isContinue()) {
            // 说明有接口数据产生但是未保存成功，此时需要进行一次临时数据的备份保存
            // 需要在不触发校验的情况下保存一次临时数据
            SalaryTaxFileRelServiceHelper.backUpForPushTaxFail(taxEntity);
        }

        if (result.isSuccess()) {
            return result;
        }

        // A tax-only save returns the interface message unchanged; otherwise it is wrapped to say
        // the salary file saved but the tax file failed.
        if (!taxOnly) {
            // 不仅仅是保存个税，返回的时候需要提示人员个税档案的信息
            result.setMessage(ResManager.loadKDString("人员薪资档案保存成功，人员个税档案数据保存失败，原因为“{0}”。",
                "SalaryFileTaxAddNewPlugin_12", SWC_HSAS_BUSINESS, new Object[] {result.getMessage()}));
        }
        return result;
    }

    /**
     * 打开个税档案预览页面
     * 
     * @param taxFileId 个税档案ID
     * @param regionId 地区ID
     * @param editStatus 编辑状态
     * @param formView 主页面FormView
     */
    public static void showTaxFilePreview(long taxFileId, long regionId, int editStatus, IFormView formView,
        boolean useParentView) {
        // Asks the remote tax service to build the preview form parameters; the success flag
        // defaults to false when it is missing or cannot be converted.
        Map<String, Object> result = (Map<String, Object>)SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService",
            "taxFilePreviewFormParameter", new Object[] {regionId, taxFileId, editStatus, 0L, formView.getPageId()});
        boolean success =
            BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE).booleanValue();
        if (success) {
            FormShowParameter formShowParameter = (FormShowParameter)result.get("data");
            formShowParameter.setAppId("hsas");
            if (useParentView) {
                formView.getParentView().showForm(formShowParameter);
            } else {
                formView.showForm(formShowParameter);
            }
            // After the preview opens, pending actions are pushed through the main view when there
            // is one.
            if (formView.getMainView() != null) {
                formView.sendFormAction(formView.getMainView());
            }
        } else {
            formView.showErrorNotification(String.valueOf(result.get("message")));
        }
    }

    /**
     * 判断地区是否启用了个税计算，启用时需要添加个税档案
     *
     * @param countryId 地区ID
     */
    public static boolean enableTaxCal(long countryId) {
        return TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
    }

    /**
     * The add check and the query check below differ only in the permission item number passed.
     */
    public static boolean hasTaxFileAddPerm() {
        return SWCPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(), "17/+CT1QBPNP",
            "itc_taxfile", "QXX0002");
    }

    public static boolean hasTaxFileQueryPerm() {
        return SWCPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(), "17/+CT1QBPNP",
            "itc_taxfile", "QXX0001");
    }

    /**
     * 显示字段提示
     *
     * @param view 视图
     * @param property 属性
     * @param value 值
     */
    public static boolean showFieldTips(IFormView view, IDataEntityProperty property, Object value) {
        // Fields that are not required pass at once and no tip is shown for them.
        if (!isMustInput(property)) {
            return true;
        }
        return showFieldTipsInner(view, property, value);
    }

    private static void embedTaxFileAdd(IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        // Salary values are passed as custom parameters keyed by tax field names, so the tax form
        // can prefill them when it opens.
        for (Map.Entry<String, String> entry : SALARY_TAX_FIELD_MAPPING.entrySet()) {
            final String taxFileKeys = entry.getValue();
            final String[] split = StringUtils.split(taxFileKeys, ",");
            for (String param : split) {
                showParameter.setCustomParam(param, view.getModel().getValue(entry.getKey()));
            }
        }
        // The tax form is opened inside the taxfileplaceflex container of the salary page rather
        // than as a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("taxfileplaceflex");
        showParameter.setFormId(HSAS_ADD_TAX_FILE_TMP);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("countryId", view.getPageCache().get("countryIdForTax"));
        view.showForm(showParameter);
        // The page id is cached only after showForm; this is the key every other method uses to
        // reach the tax view.
        view.getPageCache().put(TAX_FILE_PAGE_ID, showParameter.getPageId());
    }

    /**
     * Every required field either shows an error tip and adds its display name to failField, or
     * shows a success tip; validFields makes sure a name is listed once, so two required fields
     * both labelled X add X only once.
     */
    private static void validateRequiredFiled(IFormView view, StringBuilder failField, Set<String> validFields) {
        final IDataModel model = view.getModel();
        final Map<String, IDataEntityProperty> fields = model.getDataEntityType().getFields();
        final DynamicObject dataEntity = model.getDataEntity();

        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            // 必填项校验
            final IDataEntityProperty property = entry.getValue();
            if (!isMustInput(property)) {
                continue;
            }

            if (showFieldTipsInner(view, property, property.getValue(dataEntity))) {
                continue;
            }

            final String localeValue = property.getDisplayName().getLocaleValue();
            if (validFields.contains(localeValue)) {
                // 同名字段只提示一次
                continue;
            }
            failField.append('“').append(localeValue).append('”').append('，');
            validFields.add(localeValue);
        }

    }

    /**
     * isMustInput is looked up by reflection because the property interface does not declare it; a
     * property without that method, a failed call or a null result all count as not required.
     */
    private static boolean isMustInput(IDataEntityProperty property) {
        try {
            final Method isMustInput = property.getClass().getMethod("isMustInput");
            final Object invoke = isMustInput.invoke(property);
            return invoke == null ? false : BaseDataConverter.convert(invoke, Boolean.class);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

    private static boolean showFieldTipsInner(IFormView view, IDataEntityProperty property, Object value) {
        final String fieldName = property.getName();
        final String notEmptyTips = ResManager.loadKDString("值不能为空", "SalaryFileTaxAddNewPlugin_5", SWC_HSAS_BUSINESS,
                new Object[0]);
        // Read-only fields always pass even when empty, since the user cannot fill them.
        final boolean isOK = property.getReadOnly() || !SWCObjectUtils.isEmpty(value);

        if (!isOK) {
            view.showFieldTip(
                new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.scope, fieldName, notEmptyTips));
            return false;
        }

        FieldTip tip = new FieldTip();
        tip.setFieldKey(fieldName);
        tip.setSuccess(true);
        view.showFieldTip(tip);
        return true;
    }

    private static void showConfirm(IFormView view, IDataEntityProperty property,
        IDataEntityProperty salaryProperty) {
        final String taxLocaleValue = property.getDisplayName().getLocaleValue();
        final String salaryLocaleValue = salaryProperty.getDisplayName().getLocaleValue();
        final String fields;
        // When both fields share a display name it is shown once; otherwise the two names are
        // joined by the "{0}与{1}" template.
        if (taxLocaleValue.equals(salaryLocaleValue)) {
            fields = taxLocaleValue;
        } else {
            fields = ResManager.loadKDString("{0}与{1}", "SalaryTaxFileRelViewHelper_1", SWC_HSAS_BUSINESS,
                    new Object[] {taxLocaleValue, salaryLocaleValue});
        }
        String msg =
            ResManager.loadKDString("当前人员薪资档案关联的人员个税档案的{0}不一致。", "SalaryFileTaxAddNewPlugin_1", SWC_HSAS_BUSINESS, new Object[] {fields});
        // Turns the escaped line-break sequence in the loaded text into a real CRLF before the
        // message is shown.
        msg = StringUtils.isNotBlank(msg) ? msg.replace("\\\\r\\\\n", "\r\n") :  msg;
        view.showMessage(msg);
    }
}
