/*
 * Decides whether a formula form should be treated as read-only. A page opened with the custom
 * param fromPage set to "revise" is judged only by the form's operation status. Other pages are
 * split by BaseDataHisHelper into the current page, which is judged by its status field, and
 * history pages, which are judged by their datastatus field; in both cases VIEW operation status
 * also counts as read-only.
 */
package kd.swc.hsas.business.formula;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;

public class FormulaViewServiceHelper {

    public FormulaViewServiceHelper() {
    }

    /**
     * 页面是否处于查看状态
     */
    public static boolean isViewStatus(IDataModel model ,IFormView formView){
        // Revise pages ignore the model's status fields entirely.
        boolean isRevisePage = isRevisePage(formView);
        if (isRevisePage) {
            FormShowParameter parameter = formView.getFormShowParameter();
            OperationStatus status = parameter.getStatus();
            if(OperationStatus.VIEW.equals(status)){
                return true;
            }
            return false;
        }
        boolean isCurrPage = BaseDataHisHelper.isCurrPage(formView);
        if(isCurrPage){
            //当前页面有特化处理
           return  isViewStatusForCurr(model,formView);
        }
        //历史页面
        return  isViewStatusForHis(model,formView);
    }

    private static boolean isRevisePage(IFormView formView) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        Object fromPage = params.get("fromPage");
        if(fromPage!=null && "revise".equals(fromPage)){
            return  true ;
        }
        return  false;
    }

    /**
     * 历史页面 数据状态不为-3 或页面为查看状态时 认为页面是查看状态
     */
    private static  boolean isViewStatusForHis(IDataModel model ,IFormView formView){
        String dataStatus =(String) model.getValue("datastatus");
        // A null datastatus does not make the page read-only; only a non-null value other than
        // "-3", or VIEW operation status, does.
        if( (dataStatus!=null && !"-3".equals(dataStatus)) || OperationStatus.VIEW.equals(formView.getFormShowParameter().getStatus())){
            return  true;
        }
        return false ;
    }

    /**
     * 当前页面 状态不为A 或页面为查看状态时 认为页面是查看状态
     */
    private static  boolean isViewStatusForCurr(IDataModel model ,IFormView formView){
        String status =(String) model.getValue("status");
        // Same rule as for history pages, with "A" as the editable value: "A" or null stays
        // editable unless the form is shown in VIEW status.
        if( (status!=null && !"A".equals(status)) || OperationStatus.VIEW.equals(formView.getFormShowParameter().getStatus())){
            return  true;
        }
        return false ;
    }

}
