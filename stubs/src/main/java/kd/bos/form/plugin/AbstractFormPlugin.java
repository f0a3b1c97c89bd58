// Stand-in for the host platform's form plug-in base: gives the plug-in its view, model, page cache and controls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.StandInFormView;
import kd.bos.form.control.Control;

public class AbstractFormPlugin {

    private IFormView view;

    /** The view the plug-in serves; a fresh stand-in view when none was set. */
    public IFormView getView() {
        if (view == null) {
            view = new StandInFormView();
        }
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public IPageCache getPageCache() {
        return getView().getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return getView().getControl(key);
    }
}
