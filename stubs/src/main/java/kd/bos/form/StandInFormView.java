// Stand-in for the host platform's form view: holds a model and a page cache, and records what was shown, downloaded or told to the user.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.StandInDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.cache.PageCache;

public class StandInFormView implements IFormView {

    /** Open views by page id, so that getView finds a page that showForm opened. */
    private static final Map<String, StandInFormView> VIEWS = new ConcurrentHashMap<>();

    /** Forgets what an earlier run left; used by the runner. */
    public static void clear() {
        VIEWS.clear();
    }

    private final FormShowParameter formShowParameter;
    private final StandInFormView parentView;
    private final List<String> recorded;
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private StandInDataModel model;

    public StandInFormView() {
        this((String) null);
    }

    public StandInFormView(String formId) {
        this(newParameter(formId), null);
    }

    private StandInFormView(FormShowParameter parameter, StandInFormView parentView) {
        this.formShowParameter = parameter;
        this.parentView = parentView;
        this.recorded = parentView == null ? Collections.synchronizedList(new ArrayList<>()) : parentView.recorded;
        if (parentView != null) {
            parameter.setParentPageId(parentView.getPageId());
            parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        }
        VIEWS.put(parameter.getPageId(), this);
    }

    private static FormShowParameter newParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /** What this view and the views it opened showed, downloaded or told the user, in order. */
    public List<String> getRecorded() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    /** Puts a control on the form; controls not put here are made from the model's field type. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    private void record(String text) {
        recorded.add(text);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public synchronized IDataModel getModel() {
        if (model == null) {
            String formId = formShowParameter.getFormId();
            model = new StandInDataModel(formId == null || formId.isEmpty() ? "standin_form" : formId);
        }
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        // Each call builds a new PageCache for this page id rather than keeping one per view.
        return new PageCache(getPageId());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = controlOfField(key);
            if (control != null) {
                addControl(control);
            }
        }
        return (T) control;
    }

    /** A field control of the kind the model's property asks for; null when the form has no such field. */
    private Control controlOfField(String key) {
        IDataEntityProperty property = getModel().getProperty(key);
        if (property == null) {
            return null;
        }
        Class<?> type = property.getPropertyType();
        // The stub picks a control only from the property's type, and "org" or a bos_org reference
        // gets MainOrgEdit, unlike the platform, whose controls come from the form's layout.
        if (type != null && DynamicObject.class.isAssignableFrom(type)) {
            boolean org = "org".equals(key) || (property instanceof BasedataProp
                    && "bos_org".equals(((BasedataProp) property).getBaseEntityId()));
            return org ? new MainOrgEdit(key) : new BasedataEdit(key);
        }
        if (type == String.class) {
            return new TextEdit(key);
        }
        return new FieldEdit(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) getPageCache();
        }
        if (serviceClass == IDataModel.class) {
            return (T) getModel();
        }
        if (serviceClass.isInstance(this)) {
            return (T) this;
        }
        return null;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getMainView() {
        if (parentView == null) {
            return null;
        }
        StandInFormView main = parentView;
        while (main.parentView != null) {
            main = main.parentView;
        }
        return main;
    }

    /** Records the form and opens a view for it, which getView(parameter.getPageId()) then returns; the page
     * fills its model's fields from the custom parameters of the same names, as the real page does. */
    @Override
    public void showForm(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            formId = formId + " (" + ((kd.bos.list.ListShowParameter) parameter).getBillFormId() + ")";
        }
        record("showForm: " + formId);
        // The child view shares this view's recorded list and registers under the parameter's page
        // id, so getView finds it until it is closed.
        IDataModel shown = new StandInFormView(parameter, this).getModel();
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
            if (shown.getProperty(param.getKey()) != null) {
                shown.setValue(param.getKey(), param.getValue());
            }
        }
    }

    @Override
    public void showMessage(String message) {
        record("showMessage: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification: " + message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        record("showFieldTip: " + fieldTip);
    }

    @Override
    public void download(String url) {
        record("download: " + url);
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        record("setEnable: " + enabled + " " + Arrays.toString(keys));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible: " + visible + " " + Arrays.toString(keys));
    }

    @Override
    public void invokeOperation(String operationKey) {
        record("invokeOperation: " + operationKey);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in has no client to send pending actions to
    }

    @Override
    public void returnDataToParent(Object data) {
        record("returnDataToParent: " + data);
    }

    @Override
    public void close() {
        // Closing only forgets the page in VIEWS and records it; no close callback is invoked.
        VIEWS.remove(getPageId());
        record("close: " + formShowParameter.getFormId());
    }
}
