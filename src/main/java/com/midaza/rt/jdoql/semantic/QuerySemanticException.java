/*
 * Unchecked exception that SemanticAnalyser throws when a query's ordering field or declared types
 * cannot be resolved.
 */
package com.midaza.rt.jdoql.semantic;

public class QuerySemanticException extends RuntimeException {

  public QuerySemanticException() {
    super();
  }
  
  public QuerySemanticException(String message) {
    super(message);
  }
}
