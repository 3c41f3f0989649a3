// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Stand-in for the platform's data engine (not the platform's code): one row of a data set. */
public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.require(name)];
    }

    public Long getLong(int index) {
        return (Long) Values.convert(get(index), DataType.LongType);
    }

    public Long getLong(String name) {
        return (Long) Values.convert(get(name), DataType.LongType);
    }

    public String getString(int index) {
        return (String) Values.convert(get(index), DataType.StringType);
    }

    public String getString(String name) {
        return (String) Values.convert(get(name), DataType.StringType);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) Values.convert(get(index), DataType.BigDecimalType);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) Values.convert(get(name), DataType.BigDecimalType);
    }

    public Date getDate(int index) {
        return (Date) Values.convert(get(index), DataType.DateType);
    }

    public Date getDate(String name) {
        return (Date) Values.convert(get(name), DataType.DateType);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            text.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(Values.text(values[i]));
        }
        return text.toString();
    }
}
