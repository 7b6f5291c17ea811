// Stand-in for the Bradalin REST SDK: maps the public fields of data classes to and from JSON
// through minimal-json. Untyped values come back as Double, String, Boolean, ArrayList and HashMap.
package net.bradalin.api.json;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonMapper {
    private JsonMapper() {
    }

    public static JsonValue toJson(Object o) {
        if (o == null) {
            return Json.NULL;
        } else if (o instanceof JsonValue) {
            return (JsonValue) o;
        } else if (o instanceof String) {
            return Json.value((String) o);
        } else if (o instanceof Boolean) {
            return Json.value((Boolean) o);
        } else if (o instanceof Double || o instanceof Float) {
            return Json.value(((Number) o).doubleValue());
        } else if (o instanceof Number) {
            return Json.value(((Number) o).longValue());
        } else if (o instanceof Date) {
            return Json.value(((Date) o).getTime());
        } else if (o instanceof Enum) {
            return Json.value(o.toString());
        } else if (o instanceof Map) {
            JsonObject json = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                json.add(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return json;
        } else if (o instanceof Collection) {
            JsonArray json = new JsonArray();
            for (Object item : (Collection<?>) o) {
                json.add(toJson(item));
            }
            return json;
        }

        JsonObject json = new JsonObject();
        for (Field f : o.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object value = f.get(o);
                if (value != null) {
                    json.add(f.getName(), toJson(value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }

    public static <T> T fromJson(String text, Class<T> type) throws JsonException {
        try {
            return type.cast(fromJson(Json.parse(text), type));
        } catch (RuntimeException e) {
            throw new JsonException("Unexpected JSON for " + type.getSimpleName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object fromJson(JsonValue v, Type type) {
        Class<?> raw = rawClass(type);

        if (v == null || v.isNull()) {
            return raw == boolean.class ? Boolean.FALSE : raw.isPrimitive() ? defaultNumber(raw, 0) : null;
        } else if (raw == Object.class || raw == Map.class && !(type instanceof ParameterizedType)) {
            return untyped(v);
        } else if (raw == String.class) {
            return v.isString() ? v.asString() : v.toString();
        } else if (raw == Boolean.class || raw == boolean.class) {
            return v.asBoolean();
        } else if (raw == Date.class) {
            return new Date((long) v.asDouble());
        } else if (Number.class.isAssignableFrom(raw) || raw.isPrimitive()) {
            return defaultNumber(raw, v.asDouble());
        } else if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, v.asString());
        } else if (Collection.class.isAssignableFrom(raw)) {
            Type item = typeArgument(type, 0);
            List list = new ArrayList();
            for (JsonValue value : v.asArray()) {
                list.add(fromJson(value, item));
            }
            return list;
        } else if (Map.class.isAssignableFrom(raw)) {
            Type mapType = raw == Map.class || raw == HashMap.class ? type : raw.getGenericSuperclass();
            Type valueType = typeArgument(mapType, 1);
            Map map = raw.isInterface() ? new HashMap() : (Map) newInstance(raw);
            for (JsonObject.Member m : v.asObject()) {
                map.put(m.getName(), fromJson(m.getValue(), valueType));
            }
            return map;
        }

        Object o = newInstance(raw);
        JsonObject json = v.asObject();
        for (Field f : raw.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                continue;
            }
            JsonValue value = json.get(f.getName());
            if (value != null) {
                try {
                    f.set(o, fromJson(value, f.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return o;
    }

    /** Numbers as Double, arrays as ArrayList, objects as HashMap (all Serializable). */
    public static Object untyped(JsonValue v) {
        if (v.isNull()) {
            return null;
        } else if (v.isNumber()) {
            return v.asDouble();
        } else if (v.isString()) {
            return v.asString();
        } else if (v.isBoolean()) {
            return v.asBoolean();
        } else if (v.isArray()) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (JsonValue item : v.asArray()) {
                list.add(untyped(item));
            }
            return list;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (JsonObject.Member m : v.asObject()) {
            map.put(m.getName(), untyped(m.getValue()));
        }
        return map;
    }

    private static Object defaultNumber(Class<?> raw, double d) {
        if (raw == Long.class || raw == long.class) {
            return (long) d;
        } else if (raw == Integer.class || raw == int.class) {
            return (int) d;
        } else if (raw == Float.class || raw == float.class) {
            return (float) d;
        }
        return d;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static Type typeArgument(Type type, int i) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[i];
        }
        return Object.class;
    }

    private static Object newInstance(Class<?> raw) {
        try {
            java.lang.reflect.Constructor<?> c = raw.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + raw.getName(), e);
        }
    }
}
