// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's report (not the platform's code): a column holding child columns. */
public class ReportColumnGroup extends AbstractReportColumn {

    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup(String fieldKey) {
        super(fieldKey);
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
