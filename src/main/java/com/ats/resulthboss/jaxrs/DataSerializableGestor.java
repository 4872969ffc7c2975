package com.ats.resulthboss.jaxrs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes the business dates of the bodies (issue, due, closing and balance dates) as "yyyy-MM-dd",
 * the same text Jackson gives the java.sql.Date values of the other date-only fields.
 */
public class DataSerializableGestor extends JsonSerializer<Date> {

	@Override
	public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException, JsonProcessingException {
		gen.writeString(new SimpleDateFormat("yyyy-MM-dd").format(value));
	}

}
