package kd.bos.form;

/** Stand-in for the platform's forms (not the platform's code): how a form was opened. */
public class FormShowParameter {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
