// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform (not the platform's code): the lenient value rules that the data
 * engine and the data store share. Numbers compare by value, a number and a numeric string by
 * value, a boolean with true/false/"1"/"0", a DynamicObject by its id and dates by time.
 */
public final class Values {

    private Values() {
    }

    /** Converts a value to a column type; null stays null. */
    public static Object convert(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        switch (type) {
            case StringType:
                return text(value);
            case LongType:
                return value instanceof Long ? value : toDecimal(value).longValue();
            case IntegerType:
                return value instanceof Integer ? value : toDecimal(value).intValue();
            case BigDecimalType:
                return toDecimal(value);
            case BooleanType:
                return toBoolean(value);
            case DateType:
                return toDate(value);
            default:
                return value;
        }
    }

    /** The type of a stored value. */
    public static DataType typeOf(Object value) {
        if (value instanceof String) {
            return DataType.StringType;
        } else if (value instanceof Long) {
            return DataType.LongType;
        } else if (value instanceof Integer) {
            return DataType.IntegerType;
        } else if (value instanceof Number) {
            return DataType.BigDecimalType;
        } else if (value instanceof Boolean) {
            return DataType.BooleanType;
        } else if (value instanceof Date) {
            return DataType.DateType;
        }
        return DataType.UnknownType;
    }

    /** The wider of two column types: a known type beats UnknownType, a decimal beats a whole number. */
    static DataType widest(DataType a, DataType b) {
        boolean whole = a == DataType.LongType || a == DataType.IntegerType;
        return a == DataType.UnknownType || whole && b == DataType.BigDecimalType ? b : a;
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return BigDecimal.valueOf(((Number) value).longValue());
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        return new BigDecimal(value.toString().trim());
    }

    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The text of a value: plain digits for numbers, yyyy-MM-dd for dates. */
    public static String text(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        try {
            new BigDecimal(((String) value).trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Object unwrap(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Lenient equality; null equals only null. */
    public static boolean eq(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a).equals(toBoolean(b));
        }
        return compare(a, b) == 0;
    }

    /**
     * Lenient order, null first. Two strings compare as text; a number with a number or a numeric
     * string by value.
     */
    public static int compare(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a).compareTo(toBoolean(b));
        }
        return text(a).compareTo(text(b));
    }

    /** A hash key that is equal for values that {@link #eq} finds equal (null has one key too). */
    public static Object key(Object value) {
        value = unwrap(value);
        if (value == null) {
            return "null";
        } else if (isNumeric(value)) {
            BigDecimal number = toDecimal(value);
            return "N" + (number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString());
        } else if (value instanceof Date) {
            return "D" + ((Date) value).getTime();
        } else if (value instanceof Boolean) {
            return "N" + ((Boolean) value ? "1" : "0");
        }
        return "S" + value;
    }
}
