// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;
import kd.bos.report.events.CreateColumnEvent;

/**
 * Stand-in for the platform's report form plug-in base (not the platform's code): the hooks the
 * report page calls, and the form's model, view and controls.
 */
public abstract class AbstractReportFormPlugin {

    private FormDataModel model;
    private FormView view;

    /** Called by the host before any hook. */
    public void setContext(FormDataModel model, FormView view) {
        this.model = model;
        this.view = view;
    }

    public FormDataModel getModel() {
        return model;
    }

    public FormView getView() {
        return view;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }
}
