// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataType;
import kd.bos.algo.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's data entity (not the platform's code): a record of named values.
 * A value may be given as a Supplier, which is read on first use (the store loads references
 * that way); a dotted name such as fbasedataid.id follows references.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        Object value = values.get(name);
        if (value instanceof Supplier) {
            value = ((Supplier<?>) value).get();
            values.put(name, value);
        }
        if (value == null && !values.containsKey(name) && name.indexOf('.') > 0) {
            Object head = get(name.substring(0, name.indexOf('.')));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(name.indexOf('.') + 1)) : null;
        }
        return value;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public long getLong(String name) {
        Long value = (Long) Values.convert(get(name), DataType.LongType);
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Integer value = (Integer) Values.convert(get(name), DataType.IntegerType);
        return value == null ? 0 : value;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.convert(get(name), DataType.BooleanType));
    }

    public String getString(String name) {
        return (String) Values.convert(get(name), DataType.StringType);
    }

    public Date getDate(String name) {
        return (Date) Values.convert(get(name), DataType.DateType);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) Values.convert(get(name), DataType.BigDecimalType);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }
}
