/*
 * A process-wide singleton that moves files to and from cloud asset storage through a SyncClient
 * and the TransferManager. uploadFile builds an UploadTask and loops: each round registers the
 * task's next request with the server. It returns at once if the server says the asset already
 * exists; otherwise it feeds the returned upload info back into the task. After the loop it
 * commits. downloadAsset asks the server where the asset is, then passes the parsed task to
 * TransferManager. Server failures and JSON errors both go through handleException, which rethrows
 * them as retriable, unretriable or authentication exceptions.
 */
package com.xiaomi.cloud.asset;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.cloud.exception.AuthenticationException;
import com.xiaomi.cloud.exception.RetriableException;
import com.xiaomi.cloud.exception.UnretriableException;
import com.xiaomi.c.sync.SyncClient;
import com.xiaomi.cloud.sync.asset.Asset;
import com.xiaomi.cloud.transfer.file.DownloadTask;
import com.xiaomi.cloud.transfer.file.ProgressListener;
import com.xiaomi.cloud.transfer.file.TransferManager;
import com.xiaomi.cloud.transfer.file.UploadTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssetManager {
    private Context context;
    private static volatile AssetManager instance = null;
    /**
     * This caps the number of register rounds. After five rounds the loop ends and commit is tried
     * even if the task still reports more requests.
     */
    private static int maxRetries = 5;

    private AssetManager(Context context){
        this.context = context;
    }

    /**
     * Uses double-checked locking on the volatile field. The context from the first successful
     * call is kept for the process, and later context arguments, even null, are ignored.
     */
    public static AssetManager getInstance(Context context){
        if (null == instance){
            synchronized (AssetManager.class){
                if (null == instance){
                    if (null == context){
                        throw new IllegalArgumentException("context can't be null");
                    }
                    instance = new AssetManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * For the two types callers pass, this always throws, so it never returns to them normally. A
     * RETRIABLE_ERROR keeps retryAfter, UNRETRIABLE_ERROR keeps the server code, and any other
     * code keeps only the message.
     */
    private void handleException(Exception exception)
            throws RetriableException, UnretriableException, AuthenticationException {
        if (exception instanceof AssetException){
            AssetException assetException = (AssetException) exception;
            if (null == assetException.errorCode){
                throw new UnretriableException(assetException.toString());
            }
            switch (assetException.errorCode){
                case AUTH_FAILED:
                    throw new AuthenticationException();
                case RETRIABLE_ERROR:
                    throw new RetriableException(assetException.message, assetException.retryAfter);
                case UNRETRIABLE_ERROR:
                    throw new UnretriableException(assetException.message, assetException.code);
                default:
                    throw new UnretriableException(assetException.message);
            }
        }else if (exception instanceof JSONException){
            throw new UnretriableException(exception);
        }
    }

    public Asset uploadFile(String collection, SyncClient client, File file, ProgressListener progressListener)
            throws InterruptedException, RetriableException, UnretriableException, AuthenticationException {
        // Bad arguments are rejected as unretriable before any transfer work starts;
        // progressListener may be null here.
        if (TextUtils.isEmpty(collection) || null == client || null == file){
            throw new UnretriableException("参数错误，请参考API文档");
        }
        UploadTask task = new UploadTask(file, progressListener);
        // processUploadTask runs once before the loop and again after each register response that
        // reports the asset as not yet existing.
        TransferManager.getInstance(context).processUploadTask(task);
        try {
            for (int i = 0; task.hasNextRequest() && i < maxRetries; i++) {
                AssetResult resultRegister = client.requestUploadAsset(collection,
                        TransferManager.getInstance(context).buildUploadRequest(task));
                if (resultRegister.isSuccess()){
                    JSONObject data = resultRegister.data;
                    // getBoolean throws JSONException if "existed" is missing, which ends up as an
                    // unretriable exception.
                    boolean exist = data.getBoolean("existed");
                    if (exist){
                        // When the server already has the asset, no commit is sent and the asset
                        // is parsed from the register response.
                        return AssetUtils.parseAsset(collection, data);
                    }else{
                        task.setUploadInfo(TransferManager.getInstance(context).parseUploadInfo(data));
                        TransferManager.getInstance(context).processUploadTask(task);
                    }
                }else{
                    throw new AssetException(resultRegister.getResultMessage(), resultRegister.getResultCode(),
                            resultRegister.serverCode, resultRegister.isRetriable(), resultRegister.getRetryAfter());
                }
            }
            // Commit is reached when the task has no further requests or when maxRetries rounds
            // have run.
            AssetResult resultComplete = client.commitAsset(collection,
                    TransferManager.getInstance(context).buildCommitRequest(task));
            if (resultComplete.isSuccess()){
                return AssetUtils.parseAsset(collection, resultComplete.data);
            }else {
                throw new AssetException(resultComplete.getResultMessage(), resultComplete.getResultCode(),
                        resultComplete.serverCode, resultComplete.isRetriable(), resultComplete.getRetryAfter());
            }
        } catch (AssetException e) {
            handleException(e);
            // handleException throws for both caught types, so this return only satisfies the
            // compiler.
            return null;
        }catch (JSONException e){
            handleException(e);
            return null;
        }
    }

    public void downloadAsset(String collection, Asset asset, SyncClient client,
                                     File file, ProgressListener progressListener)
            throws InterruptedException, UnretriableException, RetriableException, AuthenticationException {
        if (TextUtils.isEmpty(collection) || null == asset || null == client || null == file){
            throw new UnretriableException("参数错误，请参考API文档");
        }
        try {
            // There is no retry here: a failed query throws right away, and the caller decides
            // whether to try again.
            AssetResult resultQuery = client.requestDownload(collection, asset);
            if (resultQuery.isSuccess()) {
                DownloadTask downloadTask = TransferManager.getInstance(context).parseDownloadTask(resultQuery.data);
                TransferManager.getInstance(context).download(file, downloadTask, progressListener);
            }else{
                throw new AssetException(resultQuery.getResultMessage(), resultQuery.getResultCode(),
                        resultQuery.serverCode, resultQuery.isRetriable(), resultQuery.getRetryAfter());
            }
        }catch (AssetException e){
            handleException(e);
        }catch (JSONException e){
            handleException(e);
        }
    }
}
