/*
 * Jackson deserializer that reads a JSON object with "type" and "value" fields and returns the
 * enum constant named by value, looked up in the class registered under type. The constructor
 * fills the type-to-class map once. deserialize first collects both strings, then resolves the
 * constant with Enum.valueOf.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.daldatix.objects.DaldatixEnum;
import com.daldatix.server.sensor.models.automationpolicy.AutomationPolicyItemAlertSetting;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a JSON object of type and value into an DaldatixEnum, for the two enum classes that are
 * registered.
 */
@SuppressWarnings("rawtypes")
public class DaldatixEnumDeserializer extends StdDeserializer<DaldatixEnum> {

	/**
	 * Keys are simple class names, so each registered class needs a distinct simple name.
	 */
	private Map<String, Class<? extends DaldatixEnum>> simpleNameToClass = new HashMap<>();
	
	public DaldatixEnumDeserializer() {
		super(EnumParameter.class);
		simpleNameToClass.put(AutomationPolicyItemAlertSetting.class.getSimpleName(), AutomationPolicyItemAlertSetting.class);
		simpleNameToClass.put(AlertSeverity.class.getSimpleName(), AlertSeverity.class);
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public DaldatixEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		String name = "";
		String value = "";
		// Fields other than "type" and "value" are passed over; the loop ends at END_OBJECT.
		while (jp.getCurrentToken() != JsonToken.END_OBJECT) {
			jp.nextToken();
			JsonToken current = jp.getCurrentToken();
			switch (current) {
				case FIELD_NAME:
					String currentName = jp.getCurrentName();
					if (currentName.equals("type")) {
						name = jp.nextTextValue();
					} else if (currentName.equals("value")) {
						value = jp.nextTextValue();
					}
			}
		}
		// A missing or unregistered type yields a null class, and an unknown constant name makes
		// Enum.valueOf throw IllegalArgumentException; both are rethrown as an IOException whose
		// message carries the name and value read.
		try {
			Class declaringClass = simpleNameToClass.get(name);
			return (DaldatixEnum) Enum.valueOf(declaringClass, value);
		} catch(Exception e) {
			throw new IOException("failed to deserialize name: " + name + " value: " + value, e);
		}
	}
}
