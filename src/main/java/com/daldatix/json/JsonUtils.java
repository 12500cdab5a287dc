/*
 * Reads a classpath resource as a JSON array and turns it into a List of the given element class.
 * Jackson needs an explicit collection type for this, because the generic element type is erased
 * at runtime.
 */
package com.daldatix.json;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class JsonUtils {
	
	public static <T> List<T> jsonLoadArray(Class<T> clz, String resource) throws IOException {
		InputStream input = JsonUtils.class.getClassLoader().getResourceAsStream(resource);
		ObjectMapper mapper = new ObjectMapper();
		TypeFactory factory = mapper.getTypeFactory();
		// Without this type, Jackson would produce a List of generic maps instead of instances of
		// clz.
		JavaType type = factory.constructCollectionType(List.class, clz);
		return mapper.readValue(input, type);
	}

}
