// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's report (not the platform's code): the filter values of a query, in
 * order. A name may repeat; a lookup reads the first item of that name.
 */
public class FilterInfo {

    private final List<FilterItemInfo> items = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    public FilterItemInfo getFilterItem(String name) {
        return items.stream().filter(i -> i.getPropName().equals(name)).findFirst().orElse(null);
    }

    public void addFilterItem(String name, Object value) {
        items.add(new FilterItemInfo(name, value));
    }

    public Object getValue(String name) {
        FilterItemInfo item = getFilterItem(name);
        return item == null ? null : item.getValue();
    }

    public String getString(String name) {
        return (String) Values.convert(getValue(name), DataType.StringType);
    }

    public int getInt(String name) {
        Integer value = (Integer) Values.convert(getValue(name), DataType.IntegerType);
        return value == null ? 0 : value;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.convert(getValue(name), DataType.BooleanType));
    }

    public Date getDate(String name) {
        return (Date) Values.convert(getValue(name), DataType.DateType);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) getValue(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) getValue(name);
    }
}
