// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** Stand-in for the platform's report (not the platform's code): computes a report's rows. */
public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
