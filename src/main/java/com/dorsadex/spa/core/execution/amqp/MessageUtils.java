/*
 * Serializes objects to JSON bytes with one shared Jackson ObjectMapper and builds AMQP message
 * properties that mark a body as JSON. Callers serialize first and pass the resulting bytes to
 * createJsonMessageProperties so the length matches the body.
 */
package com.dorsadex.spa.core.execution.amqp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.amqp.core.MessageProperties;

public final class MessageUtils {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	private MessageUtils() {
		// Throwing here blocks instantiation even through reflection.
		throw new UnsupportedOperationException("Could not create utility class");
	}

	public static byte[] serialize(Object value) {
		try {
			return objectMapper.writeValueAsBytes(value);
		} catch (JsonProcessingException e) {
			// Wraps the checked Jackson exception so callers need no throws clause, and the
			// message embeds the value's toString.
			throw new IllegalStateException("Could not serialize '" + value + "'", e);
		}
	}

	public static MessageProperties createJsonMessageProperties(byte[] body) {
		MessageProperties messageProperties = new MessageProperties();
		messageProperties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
		// A null body fails here with a NullPointerException.
		messageProperties.setContentLength(body.length);
		return messageProperties;
	}
}
