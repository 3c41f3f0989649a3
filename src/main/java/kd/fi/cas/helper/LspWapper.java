/*
 * Wraps the list parameter of an F7 selection event so that callers can append filters to it.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7列表参数包装
 */
public class LspWapper {

    private final ListShowParameter lsp;

    public LspWapper(BeforeF7SelectEvent event) {
        // The event's form parameter must be a ListShowParameter, or the cast throws
        // ClassCastException.
        this.lsp = (ListShowParameter) event.getFormShowParameter();
    }

    /**
     * 把过滤条件加到F7列表参数上
     */
    public void setFilters(QFilter[] filters) {
        // Null entries are skipped, and filters are added to the existing list instead of
        // replacing it.
        Arrays.stream(filters).filter(Objects::nonNull).forEach(lsp.getListFilterParameter().getQFilters()::add);
    }
}
