package io.toro.coder.integrate.api.http;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Captures a generic payload type, such as a list, as an anonymous subclass.
 */
public abstract class CoderTypeReference<T> extends TypeReference<T> {
}
