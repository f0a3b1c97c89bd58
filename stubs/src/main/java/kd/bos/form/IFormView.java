// Stand-in for the host platform's form view: the page of a form, its model, page cache, controls and messages to the user.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> serviceClass);

    IFormView getView(String pageId);

    IFormView getParentView();

    IFormView getMainView();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showFieldTip(FieldTip fieldTip);

    void download(String url);

    void setEnable(Boolean enabled, String... keys);

    void setVisible(Boolean visible, String... keys);

    void invokeOperation(String operationKey);

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void close();
}
