/*
 * Prepares, but does not show, the list page that displays the calculation persons of a
 * calculation task as salary detail results under a chosen result template.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;

/**
 * 薪资明细结果列表
 */
public class SalaryDetailResultListHelper {

    /**
     * Private constructor: the class only offers a static method.
     */
    private SalaryDetailResultListHelper() {
    }

    /**
     * 按薪资明细结果模板打开核算任务的核算名单结果列表
     */
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String parentPageId) {
        // The list reads the hsas_calperson records but is shown in the hsas_salarydetailresult
        // form, so the rows are calculation persons.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_calperson");
        showParameter.setFormId("hsas_salarydetailresult");
        showParameter.setCaption(ResManager.loadKDString("薪资明细结果", "SalaryDetailResultListHelper_0",
                "swc-hsas-business", new Object[0]));
        // Template id, task id and parent page id go into custom parameters under these keys,
        // which the opened page reads back; nulls are passed through unchanged.
        showParameter.setCustomParam("tplid", calResultTplId);
        showParameter.setCustomParam("caltaskid", calTaskId);
        showParameter.setCustomParam("parentpageid", parentPageId);
        // A new, empty filter parameter, so the list starts with no preset filter from here.
        showParameter.setListFilterParameter(new ListFilterParameter());
        // The list opens in a new tab of the main page.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}
