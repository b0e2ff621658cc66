/*
 * Runs the record client end to end against a local records server: each test wraps a
 * Pdc4SyncServerAdapter in a SyncRequestFactory, and setUp points HttpUtils' server URL property
 * at the server so every request lands there. Changes go out as single operations or batches and
 * come back as MergeResult values. Their base status is NONE when the server took the change as
 * sent, and ETAG or UNIQUE_KEY when it answered with its own copy as the remote item. Reads use
 * fetch, get, query and patch. The server is started fresh for each test and the property cleared
 * afterwards, so no test sees another's records or URL.
 */
package com.xiaomi.micloudsdk.pdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.c.sync.ChangeBatch;
import com.xiaomi.c.sync.FetchRequest.FetchResult;
import com.xiaomi.c.sync.ItemOperation.MergeResult;
import com.xiaomi.c.sync.QueryRequest.QueryResult;
import com.xiaomi.c.sync.SyncEnums.IdType;
import com.xiaomi.c.sync.SyncEnums.RecordState;
import com.xiaomi.c.sync.SyncEnums.ResultCode;
import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.c.sync.SyncRequestFactory;
import com.xiaomi.micloudsdk.http.HttpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The record client as the sync code joins it: factory -> adapter -> HttpUtils -> stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Pdc4SyncServerAdapterTest {
    private PdcRecordsServer server;
    private SyncRequestFactory factory;

    @Before
    public void setUp() throws Exception {
        server = PdcRecordsServer.start();
        // Set before any request is made, so every call the adapter makes goes to this test's
        // server.
        System.setProperty(HttpUtils.SERVER_URL_PROPERTY, server.getUrl());
        factory = new SyncRequestFactory(new Pdc4SyncServerAdapter("calendar app", "default"));
    }

    @After
    public void tearDown() {
        // Cleared before stopping, so a later test never picks up the URL of a server that is
        // gone.
        System.clearProperty(HttpUtils.SERVER_URL_PROPERTY);
        server.stop();
    }

    /**
     * Creates one record with no id and the name in its content, and requires the server to accept
     * it as sent (base status NONE). The local item it returns holds the id and eTag the server
     * assigned, which later steps use as the base for updates and deletes.
     */
    private SyncItem create(String type, String key, String parentId, String name) throws Exception {
        MergeResult r = factory.newCreateOperation(type, null, key, parentId,
                new JSONObject().put("name", name)).execute();
        assertTrue(r.isSuccess());
        assertEquals(IdType.NONE, r.getBaseStatus());
        return r.getLocal();
    }

    @Test
    public void createWithoutIdThenFetchGivesServerIdAndNewTokens() throws Exception {
        SyncItem made = create("calendar", "cal,me", null, "Cloud Calendar");
        assertNotNull(made.id);

        // An empty sync token asks for everything from the start, so the one record comes back and
        // the water mark equals that record's eTag.
        FetchResult first = factory.fetch("");
        assertTrue(first.isSuccess());
        assertEquals(1, first.getItemCount());
        SyncItem got = first.getItem(0);
        assertEquals(made.id, got.id);
        assertEquals("Cloud Calendar", got.content.getString("name"));
        assertEquals(RecordState.NORMAL, got.status);
        assertEquals(made.eTag, first.getWaterMark());

        // Fetching with the token just given returns nothing new and no further page, yet the
        // token still moves on, so a caller must keep the latest one.
        FetchResult next = factory.fetch(first.getSyncToken());
        assertTrue(next.isSuccess());
        assertEquals(0, next.getItemCount());
        assertFalse(next.hasMore());
        assertNotEquals(first.getSyncToken(), next.getSyncToken());

        // A token the server never issued is reported as NEED_RESYNC.
        FetchResult unknown = factory.fetch("never-given");
        assertEquals(ResultCode.NEED_RESYNC, unknown.getErrorType());
    }

    @Test
    public void batchOfThreeGivesThreeResultsInOrder() throws Exception {
        SyncItem cal = create("calendar", "cal,me", null, "old");
        ChangeBatch batch = factory.newBatch();
        batch.add(factory.newUpdateOperation("calendar", cal.id, "cal,me", null,
                new JSONObject().put("name", "new"), cal.eTag));
        // The event has no key and names the calendar as its parent, so its result must carry that
        // parent id.
        batch.add(factory.newCreateOperation("event", null, null, cal.id, new JSONObject()));
        // Same type and key as the stored calendar, so the server resolves it against the record
        // it already has.
        batch.add(factory.newCreateOperation("calendar", null, "cal,me", null, new JSONObject()));
        ChangeBatch.ChangeBatchResult result = batch.execute();

        assertTrue(result.isSuccess());
        // Results follow the order the operations were added: index 0 is the update, 1 the event,
        // 2 the duplicate.
        assertEquals(3, result.getItemCount());
        SyncItem updated = result.getItem(0).getLocal();
        assertEquals("new", updated.content.getString("name"));
        // Each accepted change gets a larger eTag than the one it replaced.
        assertTrue(updated.eTag > cal.eTag);
        assertEquals(cal.id, result.getItem(1).getLocal().parentId);
        // a second record under the same unique key is answered with the one the server has
        assertEquals(IdType.UNIQUE_KEY, result.getItem(2).getBaseStatus());
        assertEquals(cal.id, result.getItem(2).getRemote().id);
    }

    @Test
    public void staleETagConflictsAndDeleteMarksDeleted() throws Exception {
        SyncItem cal = create("calendar", "cal,me", null, "old");
        ChangeBatch batch = factory.newBatch();
        // The base eTag is one below the stored one, so the server holds a newer version.
        batch.add(factory.newUpdateOperation("calendar", cal.id, "cal,me", null, new JSONObject(),
                cal.eTag - 1));
        MergeResult stale = batch.execute().getItem(0);
        // A conflict still counts as success; the caller learns of it only from the ETAG base
        // status, with the server's copy as the remote item.
        assertTrue(stale.isSuccess());
        assertEquals(IdType.ETAG, stale.getBaseStatus());
        assertEquals(cal.eTag, stale.getRemote().eTag);

        // An eTag ahead of the stored one is also a mismatch, so this delete is answered with ETAG
        // and changes nothing.
        assertEquals(IdType.ETAG, factory.newDeleteOperation("calendar", cal.id, cal.eTag + 5)
                .execute().getBaseStatus());
        // A delete with the matching eTag leaves a tombstone: the record keeps its id, is marked
        // DELETED, and get still returns it.
        MergeResult deleted = factory.newDeleteOperation("calendar", cal.id, cal.eTag).execute();
        assertEquals(IdType.NONE, deleted.getBaseStatus());
        assertEquals(RecordState.DELETED, deleted.getLocal().status);
        assertEquals(RecordState.DELETED, factory.get(cal.id).getItem().status);
    }

    @Test
    public void getOfMissingIdGivesNoItem() throws Exception {
        // A missing id is not an error: the call succeeds and the item is null.
        assertTrue(factory.get("no-such-id").isSuccess());
        assertNull(factory.get("no-such-id").getItem());
    }

    @Test
    public void childrenAndIndexRangeListNormalRecords() throws Exception {
        // Four records: the meta parent, one child under it, one under another parent, and one
        // under it that is deleted before the query.
        SyncItem meta = create("meta", null, null, "device");
        SyncItem a = create("setting", null, meta.id, "a");
        create("setting", null, "other-parent", "b");
        SyncItem gone = create("setting", null, meta.id, "c");
        factory.newDeleteOperation("setting", gone.id, gone.eTag).execute();

        // Listing children of the meta record leaves out the other parent's child and the deleted
        // one, so only a remains.
        QueryResult children = factory.query("meta", meta.id, null);
        assertTrue(children.isSuccess());
        assertEquals(1, children.getItemCount());
        assertEquals(a.id, children.getItem(0).id);

        JSONObject metaKey = new JSONObject().put("type", "meta");
        // With the same key as both ends of the range, only the meta record matches; it fits in
        // one page and comes with no content.
        assertEquals(1, factory.patch("A", metaKey, metaKey, false).getItemCount());
        assertEquals(meta.id, factory.patch("A", metaKey, metaKey, false).getItem(0).id);
        assertFalse(factory.patch("A", metaKey, metaKey, false).hasMore());
        assertNull(factory.patch("A", metaKey, metaKey, false).getContent());
    }

    @Test
    public void httpStatusesMapToRetriableAndAuthFailure() throws Exception {
        // The next response is a 503 carrying 7, which becomes a retriable failure with a retry
        // delay of 7000, so delays are kept in milliseconds.
        server.failNext(503, 7);
        FetchResult busy = factory.fetch("");
        assertFalse(busy.isSuccess());
        assertTrue(busy.isRetriable());
        assertEquals(7000, busy.getRetryAfter());

        server.failNext(401, 0);
        // 401 maps to AUTH_FAILED whatever the request is.
        assertEquals(ResultCode.AUTH_FAILED, factory.get("x").getErrorType());

        server.failNext(404, 0);
        // A 404, here on an empty batch, is neither retriable nor an auth failure.
        assertEquals(ResultCode.UNRETRIABLE_ERROR, factory.newBatch().execute().getErrorType());

        server.stop(); // a refused connection is worth a retry later
        FetchResult down = factory.fetch("");
        assertTrue(down.isRetriable());
        // With no HTTP status at all, the delay falls back to 300000 ms, which is five minutes.
        assertEquals(300000, down.getRetryAfter());
    }
}
