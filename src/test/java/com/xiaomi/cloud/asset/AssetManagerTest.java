/*
 * Uploads a file through AssetManager to a local PDC records server, reuses it by content,
 * attaches it to a sync record and downloads it back byte for byte. A download of an unknown asset
 * must fail as unretriable. setUp points HttpUtils at the server through a system property, which
 * tearDown clears.
 */
package com.xiaomi.cloud.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.c.sync.SyncRequestFactory;
import com.xiaomi.cloud.exception.UnretriableException;
import com.xiaomi.cloud.sync.asset.Asset;
import com.xiaomi.micloudsdk.http.HttpUtils;
import com.xiaomi.micloudsdk.pdc.Pdc4SyncServerAdapter;
import com.xiaomi.micloudsdk.pdc.PdcRecordsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Assets through AssetManager, the adapter and TransferManager against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AssetManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PdcRecordsServer server;
    private Pdc4SyncServerAdapter client;
    private AssetManager manager;

    @Before
    public void setUp() throws Exception {
        server = PdcRecordsServer.start();
        // This property routes HttpUtils requests to the local server for the duration of each
        // test.
        System.setProperty(HttpUtils.SERVER_URL_PROPERTY, server.getUrl());
        client = new Pdc4SyncServerAdapter("miuisetting", "default");
        manager = AssetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpUtils.SERVER_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void uploadInBlocksThenDownloadGivesTheSameBytes() throws Exception {
        // The data is 5 MiB plus 17 bytes, so it is sent in blocks and ends with an uneven tail.
        byte[] data = new byte[5 * 1024 * 1024 + 17];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        File file = tmp.newFile("wallpaper");
        Files.write(file.toPath(), data);

        Asset asset = manager.uploadFile("setting", client, file, null);
        assertEquals(data.length, asset.size);
        assertFalse(asset.existed);
        assertEquals(40, asset.digest.length());
        // the same content again is known to the server
        Asset again = manager.uploadFile("setting", client, file, null);
        assertTrue(again.existed);
        assertEquals(asset.assetId, again.assetId);

        // a record keeps the asset with its digest
        SyncItem made = new SyncRequestFactory(client).newCreateOperation("setting", null, "k", null,
                new JSONObject(), asset).execute().getLocal();
        Asset listed = new SyncRequestFactory(client).get(made.id).getItem().assets[0];
        assertEquals(asset.digest, listed.digest);

        File back = tmp.newFile("back");
        // The download uses the record id and the asset as listed on the record, not the object
        // returned by the upload.
        manager.downloadAsset(made.id, listed, client, back, null);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void downloadOfAnUnknownAssetIsUnretriable() throws Exception {
        try {
            // The server never received this asset, and the record id was never created.
            manager.downloadAsset("r1", new Asset("setting", "nothing", 3, false), client,
                    tmp.newFile("x"), null);
            fail();
        } catch (UnretriableException expected) {
        }
    }
}
