/*
 * Sync failure that keeps its text in its own message field, not in Throwable's, so getMessage()
 * gives null and the text shows only through toString.
 */
package com.xiaomi.c.sync;

public class SyncException extends Exception {
    protected String message;
    
    public SyncException() {
    }
    
    public SyncException(String message) {
        this.message = message;
    }
    
    /**
     * Example: SyncException[IOException:timeout],  bad reply.
     */
    public String toString() {
        String name = getClass().getSimpleName();
        
        Throwable cause = getCause();
        if (cause != null) {
            name += "[" + cause.getClass().getSimpleName();
            if (cause.getMessage() != null)
                name += ":" + cause.getMessage();
            
            name += "]";
        }
        
        if (message != null) {
            return name + ",  " + message;
        } else {
            return name;
        }
    }
}
