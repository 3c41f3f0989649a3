// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.form;

/** Stand-in for the platform's forms (not the platform's code): how a form was opened. */
public class FormShowParameter {

    /** The app the form was opened in; none here, so the plug-ins fall back to their own. */
    public String getAppId() {
        return null;
    }
}
