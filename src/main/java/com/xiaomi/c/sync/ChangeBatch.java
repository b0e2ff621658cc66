/*
 * Collects item operations to send to the server as one unit. Callers fill it through the
 * inherited ArrayList methods. execute then hands the whole batch to the SyncClient it was built
 * with and gets back one ChangeBatchResult, whose merge results are read by index.
 */
package com.xiaomi.c.sync;

import com.xiaomi.c.sync.SyncEnums.ResultCode;

import java.util.ArrayList;

public class ChangeBatch extends ArrayList<ItemOperation> implements SyncOperation {
    private final SyncClient client;
    
    public ChangeBatch(SyncClient client) {
        if( client == null ) 
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
    }
    
    public ChangeBatchResult execute() throws SyncException {
        return client.execute(this);
    }
    
    static public class ChangeBatchResult extends OperationResult {
        private ArrayList<ItemOperation.MergeResult> items;
        
        public ChangeBatchResult(boolean success, String message, ResultCode code,
                                 long timestamp, String reason, 
                                 ArrayList<ItemOperation.MergeResult> items) {
            super(success, message, code, timestamp, reason);
            this.items = items;
        }
                
        public int getItemCount() {
            // A null item list counts as zero items, so loops bounded by this count never touch a
            // null list.
            return (items == null) ? 0 : items.size();
        }
        
        public ItemOperation.MergeResult getItem(int index) {
            return items.get(index);
        }
    }
}
