// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.algo.DataType;
import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's form data model (not the platform's code): the values of a form's
 * fields. setValue converts like the platform (a pk to the loaded object, pks to entry rows
 * holding fbasedataid and fbasedataid_id) and reports a change of value to the listener.
 */
public class FormDataModel {

    /** A field of the form's view: key, type (combo, date, checkbox, basedata, mulbasedata), entity. */
    public static final class FieldMeta {
        public final String key;
        public final String type;
        public final String entity;

        public FieldMeta(String key, String type, String entity) {
            this.key = key;
            this.type = type;
            this.entity = entity;
        }
    }

    private final String formId;
    private final Map<String, FieldMeta> fields = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Consumer<PropertyChangedArgs> listener = e -> { };

    public FormDataModel(String formId, List<FieldMeta> fields) {
        this.formId = formId;
        fields.forEach(f -> this.fields.put(f.key, f));
    }

    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(formId);
    }

    public FieldMeta getField(String key) {
        FieldMeta field = fields.get(key);
        if (field == null) {
            throw new IllegalArgumentException("no field " + key + " on " + formId);
        }
        return field;
    }

    public Object getValue(String key) {
        getField(key);
        return values.get(key);
    }

    /** Sets a value without telling the listener, as the defaults of the view are set. */
    public void setDefault(String key, Object value) {
        values.put(key, convert(getField(key), value));
    }

    public void setValue(String key, Object value) {
        FieldMeta field = getField(key);
        Object old = values.get(key);
        Object converted = convert(field, value);
        values.put(key, converted);
        if (!Objects.equals(identity(old), identity(converted))) {
            listener.accept(new PropertyChangedArgs(key, new ChangeData(old, converted)));
        }
    }

    private static Object identity(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> ids.add(Values.key(row.get("fbasedataid_id"))));
            return ids;
        }
        return value == null ? null : Values.key(value);
    }

    private static Object convert(FieldMeta field, Object value) {
        if (value == null) {
            return null;
        }
        switch (field.type) {
            case "basedata":
                return value instanceof DynamicObject ? value
                        : BusinessDataServiceHelper.loadSingle(Values.convert(value, DataType.LongType), field.entity);
            case "mulbasedata":
                Collection<?> pks = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object pk : pks) {
                    Object id = Values.convert(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk,
                            DataType.LongType);
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(id, field.entity);
                    if (object != null) {
                        DynamicObject row = new DynamicObject(new DynamicObjectType(field.key));
                        row.set("fbasedataid", object);
                        row.set("fbasedataid_id", id);
                        rows.add(row);
                    }
                }
                return rows;
            case "date":
                return Values.toDate(value);
            case "checkbox":
                return Values.toBoolean(value);
            default:
                return Values.text(value);
        }
    }
}
