package kd.bos.entity.report;

/** Stand-in for the platform's report (not the platform's code): a column showing one field. */
public class ReportColumn extends AbstractReportColumn {

    public ReportColumn(String fieldKey) {
        super(fieldKey);
    }
}
