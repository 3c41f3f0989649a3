// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity.report;

/** Stand-in for the platform's report (not the platform's code): a column showing one field. */
public class ReportColumn extends AbstractReportColumn {

    public ReportColumn(String fieldKey) {
        super(fieldKey);
    }
}
