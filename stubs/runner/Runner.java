package runner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.DataModelStub;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormViewStub;
import kd.bos.form.IFormView;
import kd.bos.orm.EntityDef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start (stand-in host): runs a call file {"data": {entity: [records]}, "calls": [{"class",
 * "method", "args", "new", "save", "then"}], "show": [entity]}. It saves the data through the stand-in
 * ORM, makes the calls in order and prints each result as JSON, then the records of the shown
 * entities. After a call it prints the state of its view, model and StringBuilder arguments; with
 * "save": true it saves the call's whole-object arguments unless the call returned false; "then"
 * makes further calls on the result (a "then" step with "class" passes it to that class's static method).
 */
public class Runner {
    /** The arguments of the last call, as handed to it. */
    public static Object[] lastArgs = new Object[0];

    public static void main(String[] args) throws Exception {
        JSONObject file = read(args[0]);
        load(file.getJSONObject("data"));
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; calls != null && i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            System.out.println("== " + call.getString("class") + "." + call.getString("method"));
            try {
                System.out.println(json(call(call)));
                for (Object arg : lastArgs) {
                    if (arg instanceof IFormView || arg instanceof IDataModel || arg instanceof StringBuilder) {
                        System.out.println("-- " + arg.getClass().getSimpleName() + " " + json(plain(arg)));
                    }
                }
            } catch (InvocationTargetException e) {
                System.out.println(json(Map.of("error", String.valueOf(e.getCause()))));
            }
        }
        JSONArray show = file.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            System.out.println("== show " + show.getString(i));
            System.out.println(json(show(show.getString(i))));
        }
    }

    /** Saves the data of a call file and answers its calls. */
    public static JSONArray load(String path) throws java.io.IOException {
        JSONObject file = read(path);
        load(file.getJSONObject("data"));
        return file.getJSONArray("calls");
    }

    private static JSONObject read(String path) throws java.io.IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Saves the records of each entity; entries are arrays of records under their entry name. */
    public static void load(JSONObject data) {
        for (String entity : data == null ? new HashSet<String>() : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                DynamicObject obj = new DynamicObject(new DynamicObjectType(EntityDef.get(entity)));
                fill(obj, records.getJSONObject(i));
                SaveServiceHelper.save(new DynamicObject[] {obj});
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject record) {
        for (String key : record.keySet()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(key);
            if (p != null && p.getEntry() != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray list = record.getJSONArray(key);
                for (int i = 0; i < list.size(); i++) {
                    fill(rows.addNew(), list.getJSONObject(i));
                }
            } else {
                obj.set(key, record.get(key));
            }
        }
    }

    /**
     * Makes one call: a static method, or a method of getInstance(), of "new" constructor args, or of a new object;
     * then each call of "then" ({"method", "args"}) on the result of the one before, or, with "class", a static
     * call with that result as first argument.
     */
    public static Object call(JSONObject call) throws Exception {
        Class<?> type = Class.forName(call.getString("class"));
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        Method method = (Method) pick(type.getMethods(), call.getString("method"), args);
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            JSONArray ctorArgs = call.getJSONArray("new");
            if (ctorArgs != null) {
                Constructor<?> c = (Constructor<?>) pick(type.getConstructors(), null, ctorArgs);
                target = c.newInstance(convertAll(c, ctorArgs));
            } else {
                try {
                    target = type.getMethod("getInstance").invoke(null);
                } catch (NoSuchMethodException e) {
                    target = type.getConstructor().newInstance();
                }
            }
        }
        lastArgs = convertAll(method, args);
        Object result = method.invoke(target, lastArgs);
        for (Object arg : lastArgs) {
            if (call.getBooleanValue("save") && !Boolean.FALSE.equals(result) && arg instanceof DynamicObject
                    && ((DynamicObject) arg).getDynamicObjectType().getDef().parent == null) {
                SaveServiceHelper.save(new DynamicObject[] {(DynamicObject) arg});
            }
        }
        JSONArray then = call.getJSONArray("then");
        for (int i = 0; then != null && i < then.size(); i++) {
            JSONObject next = then.getJSONObject(i);
            JSONArray nextArgs = next.getJSONArray("args") == null ? new JSONArray() : next.getJSONArray("args");
            if (next.containsKey("class")) {
                JSONArray staticArgs = new JSONArray();
                staticArgs.add(result);
                staticArgs.addAll(nextArgs);
                Method m = (Method) pick(Class.forName(next.getString("class")).getMethods(), next.getString("method"),
                        staticArgs);
                result = m.invoke(null, convertAll(m, staticArgs));
                continue;
            }
            Method m = (Method) pick(result.getClass().getMethods(), next.getString("method"), nextArgs);
            result = m.invoke(result, convertAll(m, nextArgs));
        }
        return result;
    }

    /** The method (or constructor, name null) whose parameters take the arguments. */
    private static Executable pick(Executable[] all, String name, JSONArray args) {
        for (Executable e : all) {
            boolean fits = (name == null || e.getName().equals(name)) && e.getParameterCount() == args.size();
            for (int i = 0; fits && i < args.size(); i++) {
                fits = fits(args.get(i), e.getParameterTypes()[i]);
            }
            if (fits) {
                return e;
            }
        }
        throw new IllegalArgumentException("no " + (name == null ? "constructor" : name) + " for " + args);
    }

    private static boolean fits(Object v, Class<?> raw) {
        if (v == null) {
            return !raw.isPrimitive();
        }
        if (raw == String.class || raw == Object.class) {
            return true;
        }
        if (v instanceof Boolean) {
            return raw == boolean.class || raw == Boolean.class;
        }
        if (v instanceof JSONArray) {
            return raw.isArray() || Collection.class.isAssignableFrom(raw);
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("ids")) {
            return Collection.class.isAssignableFrom(raw);
        }
        if (v instanceof JSONObject) {
            return raw == DynamicObject.class ? ((JSONObject) v).containsKey("entity")
                    : !raw.isPrimitive() && !raw.isArray() && !Collection.class.isAssignableFrom(raw);
        }
        return !raw.isArray() && !Collection.class.isAssignableFrom(raw) && !Map.class.isAssignableFrom(raw)
                && raw != boolean.class && raw != Boolean.class && raw != DynamicObject.class;
    }

    private static Object[] convertAll(Executable e, JSONArray args) {
        Type[] types = e.getGenericParameterTypes();
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            out[i] = convert(args.get(i), types[i]);
        }
        return out;
    }

    /** Converts a JSON value to a parameter type; {"ids": ENTITY} for a collection is the ids of that entity's records. */
    private static Object convert(Object v, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (v == null) {
            return raw.isPrimitive() ? convert(0, type) : null;
        }
        if (raw == QFilter[].class) {
            JSONArray list = (JSONArray) v;
            QFilter[] filters = new QFilter[list.size()];
            for (int i = 0; i < filters.length; i++) {
                JSONObject f = list.getJSONObject(i);
                Object value = f.get("value");
                filters[i] = new QFilter(f.getString("field"), f.getString("op"),
                        value instanceof JSONArray ? new ArrayList<>((JSONArray) value) : value);
            }
            return filters;
        }
        if (raw == DynamicObject.class) {
            JSONObject ref = (JSONObject) v;
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity"));
            return ref.containsKey("row") ? obj.getDynamicObjectCollection("entry").get(ref.getIntValue("row")) : obj;
        }
        if (raw == IFormView.class) {
            return new FormViewStub();
        }
        if (raw == IDataModel.class) {
            JSONObject ref = (JSONObject) v;
            return new DataModelStub(BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("model")));
        }
        if (raw == ChangeData.class) {
            JSONObject change = (JSONObject) v;
            return new ChangeData(convert(change.get("newValue"), DynamicObject.class), change.getIntValue("rowIndex"));
        }
        if (raw == StringBuilder.class) {
            return new StringBuilder(v.toString());
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("ids")) {
            v = new JSONArray(new ArrayList<Object>(ids(EntityDef.get(((JSONObject) v).getString("ids")))));
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
                    : Object.class;
            Collection<Object> out = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            for (Object o : (JSONArray) v) {
                out.add(convert(o, item));
            }
            return out;
        }
        if (raw == String.class) {
            return v instanceof String ? v : JSON.toJSONString(v);
        }
        if (raw == Object.class || raw.isInstance(v) && !(v instanceof JSONObject)) {
            return v;
        }
        return JSON.parseObject(JSON.toJSONString(v), type);
    }

    /** The ids of an entity's records, in order. */
    private static List<Long> ids(EntityDef def) {
        return DB.query(new DBRoute("runner"), "SELECT " + def.pk + " FROM " + def.table + " ORDER BY " + def.pk,
                rs -> {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong(1));
                    }
                    return list;
                });
    }

    /** The records of an entity, with their entries. */
    public static List<Object> show(String entity) {
        List<Object> out = new ArrayList<>();
        for (Long id : ids(EntityDef.get(entity))) {
            out.add(plain(BusinessDataServiceHelper.loadSingle(id, entity)));
        }
        return out;
    }

    /** A result as plain maps and lists: DataSets by rows, objects by properties (refs by id). */
    public static Object plain(Object v) {
        if (v instanceof FormViewStub) {
            FormViewStub view = (FormViewStub) v;
            return plain(Map.of("visible", view.visible, "enabled", view.enabled, "errorNotifications",
                    view.errorNotifications, "updatedViews", view.updatedViews));
        }
        if (v instanceof DataModelStub) {
            return plain(((DataModelStub) v).getDataEntity());
        }
        if (v instanceof StringBuilder) {
            return v.toString();
        }
        if (v instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            String[] names = ((DataSet) v).getRowMeta().getFieldNames();
            for (Row row : (DataSet) v) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    map.put(names[i], plain(row.get(i)));
                }
                rows.add(map);
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                boolean ref = dp.getField() != null && dp.getField().ref != null;
                map.put(p.getName(), plain(obj.get(ref ? p.getName() + "_id" : p.getName())));
            }
            return map;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new java.util.TreeMap<>();
            ((Map<?, ?>) v).forEach((k, o) -> map.put(String.valueOf(k), plain(o)));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) v).forEach(o -> list.add(plain(o)));
            return list;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    private static String json(Object v) {
        return JSON.toJSONStringWithDateFormat(plain(v), "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue);
    }
}
