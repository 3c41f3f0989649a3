// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.FieldEdit;

/**
 * Stand-in for the platform's form view (not the platform's code): the controls of a form, and a
 * record of the tips shown and the fields hidden or disabled, for the host to print.
 */
public class FormView {

    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, FieldEdit> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> tips = new ArrayList<>();

    public void addControl(FieldEdit control) {
        controls.put(control.getKey(), control);
    }

    public FieldEdit getControl(String key) {
        return controls.get(key);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void showTipNotification(String message, Integer milliseconds) {
        tips.add(message);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public List<String> getTips() {
        return tips;
    }
}
