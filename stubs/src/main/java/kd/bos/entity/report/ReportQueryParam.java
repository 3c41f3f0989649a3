package kd.bos.entity.report;

/** Stand-in for the platform's report (not the platform's code): the parameter of a query. */
public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
