/*
 * Unchecked exception raised when running a query fails.
 */
package com.midaza.rt.jdoql.evaluator;

public class QueryEvalutionException extends RuntimeException {
    public QueryEvalutionException() {
    }

    public QueryEvalutionException(String message) {
        super(message);
    }
}
