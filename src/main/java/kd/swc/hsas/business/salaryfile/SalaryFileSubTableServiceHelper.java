/*
 * Checks and prepares the opening of a salary file sub-table record for modification from a list.
 * verifyPermAndIsSelected and verifyHisDataStatus each show a notice on the first failing check,
 * cancel the pending operation through args.setCancel(true) and return false. getBaseShowParameter
 * builds the form-open parameters. It relies on getCurrEntity to derive the entity whose modify
 * lock is read through getDataMutexLockUserId, and opens the form read-only when a lock holder
 * exists. checkPermission tests the request context's current user against a given entity and
 * permission item.
 */
package kd.swc.hsas.business.salaryfile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 薪资档案子表相关校验及打开参数组装的帮助类
 */
public class SalaryFileSubTableServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileSubTableServiceHelper.class);

    /**
     * @Description 验证是否有权限和是否选择了一行数据
     * @Param [args, view, selectIds, listFormId]
     * @Return boolean
     */
    public static boolean verifyPermAndIsSelected(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectIds, String listFormId) {
        // 校验当前用户在listFormId对应模型中是否有修改的操作权限
        boolean hasPerm = SalaryFileSubTableServiceHelper.checkPermission("4715a0df000000ac", listFormId);
        if (!hasPerm) {
            String errorTips = ResManager.loadKDString("您没有“修改”的操作权限，请联系管理员。", "SalaryFileSubTableServiceHelper_0", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(errorTips);
            args.setCancel(true);
            return false;
        }

        if (selectIds == null || selectIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileSubTableServiceHelper_1", "swc-hsas-business", new Object[0]));
            args.setCancel(true);
            return false;
        } else {
            int selectSize = 0;
            // 按主键去重后再判断选中条数
            Set<Long> removeDuplicateSet = new HashSet<>();
            // Rows sharing a primary key count once: two rows with key 5 pass as one record, while
            // keys 5 and 6 are rejected as a multiple selection.
            for (ListSelectedRow selectedRow : selectIds) {
                removeDuplicateSet.add(Long.valueOf(selectedRow.getPrimaryKeyValue().toString()));
            }
            selectSize = removeDuplicateSet.size();
            if (selectSize > 1) {
                view.showTipNotification(ResManager.loadKDString("只能选中单条记录修改。", "SalaryFileSubTableServiceHelper_2", "swc-hsas-business", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * @Description 验证薪资档案是否有问题
     * @Param [args, view, salaryfileSubObj]
     * @Return boolean
     */
    public static boolean verifyHisDataStatus(BeforeDoOperationEventArgs args, IFormView view, DynamicObject salaryfileSubObj) {
        // A null record is treated as deleted.
        if (salaryfileSubObj == null) {
            view.showTipNotification(ResManager.loadKDString("您选择的数据可能被删除。", "SalaryFileSubTableServiceHelper_3", "swc-hsas-business", new Object[0]));
            args.setCancel(true);
            return false;
        }

        // The parent file's presence and status are checked before the record's own data status,
        // so a discarded parent ("E") blocks editing whatever the sub-record's state.
        DynamicObject salaryfile = salaryfileSubObj.getDynamicObject("salaryfile");
        if (null == salaryfile) {
            String msg = ResManager.loadKDString("档案编号不能为空。", "SalaryFileSubTableServiceHelper_7", "swc-hsas-business", new Object[0]);
            view.showTipNotification(msg);
            args.setCancel(true);
            return false;
        }
        if ("E".equals(salaryfile.getString("status"))) {
            String msg = ResManager.loadKDString("档案编号{0}：该档案已废弃，无法修改。", "SalaryFileSubTableServiceHelper_6", "swc-hsas-business", new Object[]{salaryfile.getString("number")});
            view.showTipNotification(msg);
            args.setCancel(true);
            return false;
        }

        // 判断当前状态，废弃(-1)的数据不能修改
        String dataStatus = salaryfileSubObj.getString("datastatus");
        // datastatus is compared as the string "-1", so the check depends on getString returning
        // that exact text.
        if ("-1".equals(dataStatus)) {
            view.showTipNotification(ResManager.loadKDString("无法修改废弃状态的数据。", "SalaryFileSubTableServiceHelper_4", "swc-hsas-business", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 权限校验：查询当前用户在指定实体上是否有指定的操作权限
     */
    public static boolean checkPermission(String permItemId, String entityName) {
        // The user id from the request context is parsed into a Long before the permission lookup.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        return SWCPermissionServiceHelper.hasPerm(userId.longValue(), "/UHMBBGZQ65X", entityName, permItemId);
    }

    /**
     * @Description 组装showParameter
     * @Param [pkId, formId,salaryfileSubObj]
     * @Return kd.bos.base.BaseShowParameter
     */
    public static BaseShowParameter getBaseShowParameter(String pkId, String formId, DynamicObject salaryfileSubObj) {
        BaseShowParameter parameter = new BaseShowParameter();
        // New-tab opening is the default; only the history form "hsas_itemgrpcfghis" switches to a
        // modal dialog.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 如果是历史数据，就弹窗打开。
        if ("hsas_itemgrpcfghis".equals(formId)) {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        }

        parameter.setPkId(pkId);
        parameter.setFormId(formId);

        // 查询数据加锁情况
        String boId = salaryfileSubObj.getString("boid");
        // The lock is read on the entity derived by getCurrEntity, not on formId itself.
        String userId = getDataMutexLockUserId(boId, SalaryFileSubTableServiceHelper.getCurrEntity(formId));

        //boId已被加锁
        if (!SWCStringUtils.isEmpty(userId)) {
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.EDIT);
        }

        parameter.setCustomParam("salaryfileid", salaryfileSubObj.getString("salaryfile.id"));
        parameter.setCustomParam("personid", salaryfileSubObj.getString("salaryfile.employee.id"));
        // Currency is read from the payroll group record, loaded by the id stored on the parent
        // salary file.
        Long paySubjectId = salaryfileSubObj.getLong("salaryfile.payrollgroup.id");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject paySubjectObj = serviceHelper.queryOne("id,currency", paySubjectId);
        parameter.setCustomParam("currency", paySubjectObj.getString("currency.id"));
        parameter.setCustomParam("country", salaryfileSubObj.getString("salaryfile.payrollregion.id"));
        // 业务组织
        parameter.setCustomParam("org", salaryfileSubObj.getString("salaryfile.org.id"));
        parameter.setCustomParam("ismodify", Boolean.TRUE);
        return parameter;
    }

    /**
     * @Description 获取主体类标识
     * @Param [modifyFormId]
     * @Return java.lang.String
     */
    public static String getCurrEntity(final String modifyFormId) {

        final String currEntity;
        // Strips a suffix whose length depends on whether the id ends in "_m". For example,
        // "hsas_itemgrpcfghis" does not end in "_m", so it loses three characters and gives
        // "hsas_itemgrpcfg".
        if (modifyFormId.endsWith("_m")) {
            currEntity = modifyFormId.substring(0, modifyFormId.length() - 5);
        } else {
            currEntity = modifyFormId.substring(0, modifyFormId.length() - 3);
        }
        return currEntity;
    }

    /**
     * @Description 获取数据加锁的锁定者用户ID
     * @Param [boId, entityId]
     * @Return java.lang.String
     */
    public static String getDataMutexLockUserId(final String boId, final String entityId) {
        // The lock group is the one for the "modify" operation on entityId, which matches the edit
        // status set by getBaseShowParameter.
        final String lockGroupId = MutexHelper.getMutexGroupId(entityId, "modify");
        // 根据boId、主体名称、主体类标识 获取数据加锁信息
        Map<String, String> lockInfoMap = null;
        // The mutex is closed in finally, so it is released even when getLockInfo throws; an
        // IOException from close is logged and not rethrown.
        DataMutex dataMutex = DataMutex.create();
        try {
            lockInfoMap = dataMutex.getLockInfo(boId, lockGroupId, entityId);
        } finally {
            try {
                dataMutex.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }

        // 获取数据加锁的锁定者用户Id
        if (null != lockInfoMap && !lockInfoMap.isEmpty()) {
            return lockInfoMap.get("userid");
        }

        return null;
    }

}
