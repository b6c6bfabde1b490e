/*
 * Unchecked exception signalling a query parameter could not be mapped.
 */
package com.midaza.rt.jdoql.evaluator;

public class ParameterMappingException extends RuntimeException {
    public ParameterMappingException() {
    }

    public ParameterMappingException(String message) {
        super(message);
    }
}
