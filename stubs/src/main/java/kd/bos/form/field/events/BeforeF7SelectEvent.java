// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

/** Stand-in for the platform's forms (not the platform's code): a picker is about to open. */
public class BeforeF7SelectEvent {

    private final ListShowParameter formShowParameter = new ListShowParameter();
    private boolean cancel;

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
