// Stand-in for the sibling module's SWCShowFormServiceHelper: the parameter of the modal operation-result page.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {

    private SWCShowFormServiceHelper() {
    }

    public static FormShowParameter getOperationResultParameter(String operationName, String title, List<String> errorMessages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_operationresult");
        parameter.setCaption(operationName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operationname", operationName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errormessages", errorMessages == null ? new ArrayList<String>(0) : new ArrayList<>(errorMessages));
        return parameter;
    }
}
