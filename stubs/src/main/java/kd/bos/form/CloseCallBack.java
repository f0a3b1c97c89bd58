// Stand-in for the host platform's close callback: which plug-in is told, under which action id, when a shown form closes.
package kd.bos.form;

public class CloseCallBack {

    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    @Override
    public String toString() {
        return "CloseCallBack(" + actionId + ")";
    }
}
