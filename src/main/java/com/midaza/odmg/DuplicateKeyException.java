package com.midaza.odmg;

/**
 * Thrown when a key already exists in a unique index.
 */
public class DuplicateKeyException extends POETRuntimeException {

    /**
     * Null unless the four-argument constructor is used.
     */
    private String indexName;

    public DuplicateKeyException(String msg) {
        super(msg);
    }

    public DuplicateKeyException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DuplicateKeyException(String msg, Throwable cause, String indexName, NativeErrorInfo nativeErrorInfo) {
        super(msg, cause, nativeErrorInfo);
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }
}
