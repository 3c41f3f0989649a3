// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity.report;

/** Stand-in for the platform's report (not the platform's code): a column of the report grid. */
public abstract class AbstractReportColumn {

    private final String fieldKey;

    protected AbstractReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
