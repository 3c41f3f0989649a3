// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's database and ORM (not the platform's code). It holds the entities
 * of a JSON data file ({"context": {...}, "entities": {NAME: {"fields": {...}, "rows": [...]}}})
 * and answers queries over them: a select item is "path [[as] alias]", a path follows references
 * (bank.finorgtype.name) and repeats the row once per element of a multi-valued reference
 * (currency.fbasedataid).
 */
public final class DataStore {

    private static DataStore current;

    private final Map<String, Map<String, String>> fields = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> rows = new LinkedHashMap<>();
    private final JSONObject context;

    private DataStore(JSONObject data) {
        context = data.getJSONObject("context") == null ? new JSONObject() : data.getJSONObject("context");
        JSONObject entities = data.getJSONObject("entities");
        Map<String, String> same = new LinkedHashMap<>();
        for (String name : entities.keySet()) {
            JSONObject entity = entities.getJSONObject(name);
            if (entity.containsKey("same")) {
                same.put(name, entity.getString("same"));
                continue;
            }
            Map<String, String> types = new LinkedHashMap<>();
            types.put("id", "long");
            JSONObject declared = entity.getJSONObject("fields");
            declared.keySet().forEach(f -> types.put(f, declared.getString(f)));
            fields.put(name, types);
            List<Map<String, Object>> list = new ArrayList<>();
            JSONArray rawRows = entity.getJSONArray("rows");
            for (int i = 0; rawRows != null && i < rawRows.size(); i++) {
                JSONObject raw = rawRows.getJSONObject(i);
                Map<String, Object> row = new LinkedHashMap<>();
                types.forEach((f, t) -> row.put(f, value(t, raw.get(f))));
                list.add(row);
            }
            rows.put(name, list);
        }
        same.forEach((name, other) -> {
            fields.put(name, fields.get(other));
            rows.put(name, rows.get(other));
        });
    }

    private static Object value(String type, Object raw) {
        if (raw == null) {
            return null;
        }
        if (type.startsWith("[")) {
            List<Object> ids = new ArrayList<>();
            ((JSONArray) raw).forEach(id -> ids.add(Values.convert(id, DataType.LongType)));
            return ids;
        }
        return Values.convert(raw, dataType(type));
    }

    private static DataType dataType(String type) {
        switch (type) {
            case "string":
                return DataType.StringType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            default:
                return DataType.LongType;
        }
    }

    /** Loads a data file, or the demo data when the path is null, and makes it the current store. */
    public static DataStore load(String path) {
        try (InputStream in = path == null ? DataStore.class.getResourceAsStream("/demo.json")
                : Files.newInputStream(Paths.get(path))) {
            current = new DataStore(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return current;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data " + path, e);
        }
    }

    /** The current store; the demo data when none was loaded. */
    public static DataStore get() {
        return current == null ? load(null) : current;
    }

    public long contextValue(String key, long fallback) {
        return context.containsKey(key) ? context.getLongValue(key) : fallback;
    }

    private Map<String, String> entity(String name) {
        Map<String, String> types = fields.get(name);
        if (types == null) {
            throw new IllegalArgumentException("no entity " + name);
        }
        return types;
    }

    private Map<String, Object> row(String entity, Object id) {
        for (Map<String, Object> row : rows.get(entity)) {
            if (Values.eq(row.get("id"), id)) {
                return row;
            }
        }
        return null;
    }

    /** The values a path has on one row: several through a multi-valued reference. */
    private List<Object> resolve(String entity, Map<String, Object> row, String[] parts, int at) {
        List<Object> out = new ArrayList<>();
        if (row == null) {
            out.add(null);
            return out;
        }
        String part = parts[at];
        String type = entity(entity).get(part);
        if (type == null) {
            throw new IllegalArgumentException("no field " + part + " on " + entity);
        }
        Object value = row.get(part);
        boolean last = at == parts.length - 1;
        if (type.startsWith("[")) {
            String target = type.substring(1, type.length() - 1);
            int next = !last && parts[at + 1].startsWith("fbasedataid") ? at + 1 : at;
            boolean element = next == parts.length - 1 || parts[next].equals("fbasedataid_id");
            for (Object id : value == null ? List.of() : (List<?>) value) {
                out.addAll(element ? List.of(id) : resolve(target, row(target, id), parts, next + 1));
            }
        } else if (last || !fields.containsKey(type)) {
            out.add(value);
        } else {
            out.addAll(resolve(type, row(type, value), parts, at + 1));
        }
        return out;
    }

    private DataType typeOf(String entity, String[] parts) {
        String type = "long";
        String owner = entity;
        for (int i = 0; i < parts.length; i++) {
            type = entity(owner).get(parts[i]);
            if (type == null) {
                throw new IllegalArgumentException("no field " + parts[i] + " on " + owner);
            }
            if (type.startsWith("[")) {
                type = type.substring(1, type.length() - 1);
                if (i + 1 < parts.length && parts[i + 1].startsWith("fbasedataid")) {
                    i++;
                }
            }
            owner = type;
        }
        return fields.containsKey(type) ? DataType.LongType : dataType(type);
    }

    private List<Map<String, Object>> matching(String entity, QFilter[] filters) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows.get(entity)) {
            boolean ok = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null && resolve(entity, row, filter.getProperty().trim().split("\\."), 0)
                        .stream().noneMatch(filter::matches)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(row);
            }
        }
        return out;
    }

    private static final Pattern ITEM = Pattern.compile("^\\s*(\\S+)(?:\\s+(?:as\\s+)?(\\S+))?\\s*$",
            Pattern.CASE_INSENSITIVE);

    /** The rows of an entity that meet every non-null filter, with the selected columns. */
    public DataSet query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        entity(entity);
        List<String[]> paths = new ArrayList<>();
        List<Field> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            Matcher m = ITEM.matcher(item);
            if (!m.matches()) {
                throw new IllegalArgumentException("bad select item '" + item + "'");
            }
            String[] path = m.group(1).split("\\.");
            paths.add(path);
            columns.add(new Field(m.group(2) == null ? m.group(1) : m.group(2), typeOf(entity, path)));
        }
        DataSetBuilder builder = Algo.create("store").createDataSetBuilder(new RowMeta(columns.toArray(new Field[0])));
        for (Map<String, Object> row : matching(entity, filters)) {
            List<Object[]> out = new ArrayList<>();
            out.add(new Object[paths.size()]);
            for (int c = 0; c < paths.size(); c++) {
                List<Object> values = resolve(entity, row, paths.get(c), 0);
                List<Object[]> next = new ArrayList<>();
                for (Object[] partial : out) {
                    for (Object value : values) {
                        Object[] copy = partial.clone();
                        copy[c] = value;
                        next.add(copy);
                    }
                }
                out = next;
            }
            out.forEach(builder::append);
        }
        DataSet result = builder.build();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result = result.orderBy(orderBy.split(","));
        }
        return result;
    }

    /** Whole objects: a reference holds the loaded object, a multi-valued one its entry rows. */
    public DynamicObject[] load(String entity, QFilter[] filters) {
        return matching(entity, filters).stream().map(row -> object(entity, row)).toArray(DynamicObject[]::new);
    }

    public DynamicObject loadSingle(Object pk, String entity) {
        entity(entity);
        Map<String, Object> row = row(entity, pk);
        return row == null ? null : object(entity, row);
    }

    private DynamicObject object(String entity, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        entity(entity).forEach((field, type) -> {
            Object value = row.get(field);
            if (type.startsWith("[")) {
                String target = type.substring(1, type.length() - 1);
                object.set(field, (Supplier<Object>) () -> {
                    DynamicObjectCollection entries = new DynamicObjectCollection();
                    for (Object id : value == null ? List.of() : (List<?>) value) {
                        DynamicObject entry = new DynamicObject(new DynamicObjectType(entity + "." + field));
                        entry.set("fbasedataid", (Supplier<Object>) () -> loadSingle(id, target));
                        entry.set("fbasedataid_id", id);
                        entries.add(entry);
                    }
                    return entries;
                });
            } else if (fields.containsKey(type) && value != null) {
                object.set(field, (Supplier<Object>) () -> loadSingle(value, type));
            } else {
                object.set(field, value);
            }
        });
        return object;
    }
}
