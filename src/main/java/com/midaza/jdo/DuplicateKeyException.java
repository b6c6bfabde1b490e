package com.midaza.jdo;

import javax.jdo.JDOFatalUserException;

/**
 * thrown when a key already exists in a unique index.
 */
public class DuplicateKeyException
   extends JDOFatalUserException {

   private Object key;
   private String indexName;

   /** support for native messages **/
   private NativeErrorInfo nativeErrorInfo;

   /**
    * @param message the detailed message
    * @param key the duplicate key
    * @param failedObj the failed object
    * @param indexName the name of the index
    * @param cause the nested exception
    * @param nativeError additional error info
    */
   public DuplicateKeyException(String message
                              , Object key
                              , Object failedObj
                              , String indexName
                              , Throwable cause
                              , NativeErrorInfo nativeError) {
      // Delegates to the five-argument constructor, then attaches the native info.
      this(message, key, failedObj, indexName, cause);
      this.nativeErrorInfo = nativeError;
   }

   /**
    * @param message the detailed message
    * @param key the duplicate key
    * @param indexName the name of the index
    */
   public DuplicateKeyException(String message, Object key, String indexName) {
      // No cause and no failed object are recorded, and the native error info stays null.
      super(message);
      this.key = key;
      this.indexName = indexName;
   }

   /**
    * @param message the detailed message
    * @param key the duplicate key
    * @param failedObj the failed object
    * @param indexName the name of the index
    * @param cause the nested exception
    */
   public DuplicateKeyException(String message, Object key, Object failedObj, String indexName, Throwable cause) {
      // The JDO superclass takes the message, the nested cause and then the failed object.
      super(message, cause, failedObj);
      this.key = key;
      this.indexName = indexName;
   }

   /**
    * get the index name
    */
   public String getIndexName() {
      return indexName;
   }

   /**
    * get the duplicate key object
    */
   public Object getKey() {
      return key;
   }

   public NativeErrorInfo getNativeErrorInfo() {
      // Null unless the six-argument constructor was used.
      return nativeErrorInfo;
   }
}
