/*
 * Collects string keywords and a default port number as interface constants, which any
 * implementing class can use unqualified.
 */
package com.midaza.rt.util.context.pctx;

public interface RemoteContextConstants
{
  String KEY_GET        = "GET" ;
  String KEY_SET        = "SET" ;
  String KEY_DEL        = "DEL" ;
  String KEY_LIST       = "LIST" ;
  String KEY_BYE        = "BYE" ;
  String KEY_OK         = "OK" ;
  String KEY_NULL       = "NULL" ;
  String KEY_ERROR      = "ERROR" ;
  int DEFAULT_PORT = 6005 ;
}
