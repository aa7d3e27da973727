/*
 * Fills an object's public setters or public fields from a JSON object's keys by reflection,
 * converting each value to the member's type.
 */
package com.dalviria.zaltavan.rautils.base;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

public class BaseObject {

	/**
	 * For each key, calls set&lt;Key&gt;(value) when the class has such a one-argument method, else
	 * sets the public field of that name. Keys matching neither are skipped.
	 */
	public void setValuesForKeysWithJSON(JSONObject json) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			// JSON null becomes Java null rather than the NULL marker object.
			if (value == JSONObject.NULL)
				value = null;
			try {
				if (!callSetter(key, value)) {
					Field field = getClass().getField(key);
					field.set(this, convert(value, field.getType()));
				}
			} catch (NoSuchFieldException e) {
				// no member for this key
			} catch (Exception e) {
				// Other failures, such as a string that does not parse as a number or null for a
				// primitive member, are printed and that key is skipped.
				e.printStackTrace();
			}
		}
	}

	private boolean callSetter(String key, Object value) throws Exception {
		if (key.isEmpty())
			return false;
		// Key 'price' gives 'setPrice'; if several public one-argument methods share the name, the
		// first one getMethods lists is used.
		String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
				Class<?> type = method.getParameterTypes()[0];
				method.invoke(this, type == Object.class ? value : convert(value, type));
				return true;
			}
		}
		return false;
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value))
			return value;
		if (type == String.class)
			return value.toString();
		if (type == int.class || type == Integer.class)
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
		if (type == long.class || type == Long.class)
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		if (type == double.class || type == Double.class)
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		if (type == boolean.class || type == Boolean.class)
			return Boolean.parseBoolean(value.toString());
		return value;
	}
}
