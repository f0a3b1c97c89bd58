// Stand-in for the host platform's ways to open a form.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer, Floating, InCurrentForm
}
