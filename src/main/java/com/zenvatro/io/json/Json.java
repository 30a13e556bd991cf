/*
 * JSON conversion through one shared Gson instance, which formats dates as "yyyy-MM-dd HH:mm:ss".
 * Serialization goes through a custom writer that emits infinite and NaN doubles and floats as
 * JSON strings.
 */
package com.zenvatro.io.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Json {

	/**
	 * Without serializeSpecialFloatingPointValues, Gson rejects non-finite numbers before the
	 * writer override could turn them into strings.
	 */
	static private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.serializeSpecialFloatingPointValues().create();

	static public String toJson(Object object) {
		StringWriter writer = new StringWriter();
		final JsonWriter jWriter = new InfinityAsStringJSonWriter(writer);
		// A null object is serialized as the JSON string "{}" (with its quotes), not as an empty
		// object.
		if (object == null) {
			object = "{}";
		}
		// The runtime class is used, so fields declared only in a subclass are written as well.
		gson.toJson(object, object.getClass(), jWriter);
		return writer.toString();
	}

	static public <T> T fromJson(String content, Class<T> clazz) {
		return gson.fromJson(content, clazz);
	}

	static public <T> List<T> fromJsonList(String content, TypeToken<ArrayList<T>> typeToken) {
		final Type type = typeToken.getType();
		return gson.fromJson(content, type);
	}

	private static class InfinityAsStringJSonWriter extends JsonWriter {

		public InfinityAsStringJSonWriter(Writer writer) {
			super(writer);
		}

		@Override
		public JsonWriter value(Number value) throws IOException {
			if (value instanceof Double) {
				final Double d = (Double) value;
				// For example, Double.POSITIVE_INFINITY is written as the string "Infinity" and
				// NaN as "NaN"; finite values fall through to the normal numeric output.
				if (d.isInfinite() || d.isNaN()) {
					return super.value(d.toString());
				}
			}
			if (value instanceof Float) {
				final Float d = (Float) value;
				if (d.isInfinite() || d.isNaN()) {
					return super.value(d.toString());
				}
			}
			return super.value(value);
		}
	}
}
