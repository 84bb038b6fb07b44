/*
 * Converts java.util.Date to and from a JSON number of milliseconds since the epoch for Gson.
 */
package com.branenex.base;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateConverter implements JsonDeserializer<Date>, JsonSerializer<Date> {
	@Override
	public Date deserialize(final JsonElement element, final Type date, final JsonDeserializationContext context) {
		// Expects a numeric element; for example, 1000 becomes a Date one second after the epoch.
		long millis = element.getAsLong();
		return new Date(millis);
	}

	@Override
	public JsonElement serialize(final Date date, final Type type, final JsonSerializationContext context) {
		// Writes getTime, so a deserialized value serializes back to the same number; a null Date
		// yields a null element.
		return date == null ? null : new JsonPrimitive(date.getTime());
	}
}
