package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's list (not the platform's code): how a picker list is opened. */
public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
