// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.report.events;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/** Stand-in for the platform's report (not the platform's code): the columns about to be shown. */
public class CreateColumnEvent {

    private final ReportQueryParam queryParam;
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(ReportQueryParam queryParam, List<AbstractReportColumn> columns) {
        this.queryParam = queryParam;
        this.columns = columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
