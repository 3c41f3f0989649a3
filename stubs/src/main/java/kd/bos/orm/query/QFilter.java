// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Values;

/**
 * Stand-in for the platform's query filter (not the platform's code): "property cp value", the
 * property being a path such as org.id. Values compare leniently; "in" an empty or null list
 * matches nothing; "= null" matches a null field.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    private List<?> list() {
        if (value instanceof Collection) {
            return List.copyOf((Collection<?>) value);
        } else if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? List.of() : List.of(value);
    }

    /** Whether one value of the property meets this filter. */
    public boolean matches(Object field) {
        switch (cp) {
            case "in":
                return field != null && list().stream().anyMatch(v -> Values.eq(field, v));
            case "not in":
                return field != null && list().stream().noneMatch(v -> Values.eq(field, v));
            case "=":
                return value == null ? field == null : field != null && Values.eq(field, value);
            case "<>":
            case "!=":
                return value == null ? field != null : field != null && !Values.eq(field, value);
            default:
                if (field == null || value == null) {
                    return false;
                }
                int c = Values.compare(field, value);
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("unknown operator " + cp);
                }
        }
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        return property + " " + cp + " " + (shown instanceof java.util.Date ? Values.text(shown) : shown);
    }
}
