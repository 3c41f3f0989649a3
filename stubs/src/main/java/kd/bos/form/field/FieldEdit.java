// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.form.field;

/** Stand-in for the platform's forms (not the platform's code): the edit control of a field. */
public class FieldEdit {

    private final String key;
    private boolean mustInput;

    public FieldEdit(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
