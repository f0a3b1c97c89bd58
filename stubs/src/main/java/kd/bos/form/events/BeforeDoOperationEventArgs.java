// Stand-in for the host platform's event before a form operation runs: a plug-in may cancel the operation.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {

    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
