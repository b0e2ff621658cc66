/*
 * Binds to a remote activation service to fetch per-SIM activation info, and turns its callback
 * into a result a caller can wait on. It also starts the activation prompt activity.
 * getActivateInfo builds an ActivateFuture and binds. onServiceConnected wraps the binder and runs
 * invokeRemote, which hands over the callback stub. The stub's onResult or onError then completes
 * or fails the future, and both paths unbind. Both intent paths pick their package through
 * resolveTargetPackage, which falls back to a second package when nothing in the first resolves.
 */
package com.xiaomi.accountsdk.activate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivateManager {

    /**
     * resolveTargetPackage throws IllegalStateException while this is null.
     */
    public static String activateServicePackage = "com.xiaomi.simactivate.service";

    private enum ComponentType {
        ACTIVITY, SERVICE,
    }

    public static final String EXTRA_SIM_ID = "extra_sim_index";
    public static final String KEY_SIM_INSERTED = "sim_inserted";

    public static final String KEY_ACTIVATE_STATUS = "activate_status";
    public static final String EXTRA_INTRODUCTION = "extra_activate_intro";

    public static final String EXTRA_ACTIVATE_FEATURE_INDEX = "extra_activate_feature_index";
    public static final String EXTRA_ACTIVATE_REASON = "extra_activate_reason";
    public static final String EXTRA_ACTIVATE_SOURCE = "extra_activate_source";
    public static final String EXTRA_ACTIVATE_EXTRA = "extra_activate_prompt_extra";
    public static final String EXTRA_ACTIVATE_ERR_CODE = "extra_activate_err_code";
    public static final String EXTRA_ACTIVATE_METHOD = "extra_activate_method";
    public static final String EXTRA_ACTIVATE_FEATURE_IDXES = "extra_activate_feature_indices";
    public static final String EXTRA_ACTIVATE_NOTIFY_TIME = "extra_activate_notify_time";

    public static final int ACTIVATE_STATUS_UNACTIVATED = 1;

    private static String PROMPT_ACTIVATE_ACTION = "com.xiaomi.action.PROMPT_ACTIVATE_SIM";
    private static String INTENT_PACKAGE_XMSF = "com.xiaomi.xmsf";

    private Context context;

    /**
     * A null context throws IllegalArgumentException. Only the application context is kept, and
     * binding and unbinding later use that one context.
     */
    private ActivateManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null!");
        }
        this.context = context.getApplicationContext();
    }

    public static ActivateManager create(Context context) {
        return new ActivateManager(context);
    }

    public static void promptActivate(Context context, int simIndex, int reason, int featureIndex, String source, ActivatePromptExtra promptExtra) {
        promptActivateWithIntro(context, simIndex, reason, featureIndex, source, null, promptExtra);
    }

    /**
     * promptActivate passes null for introduction. The activity is started from the caller's
     * context, not from the stored application context.
     */
    public static void promptActivateWithIntro(Context context, int simIndex, int reason, int featureIndex, String source, String introduction, ActivatePromptExtra promptExtra) {
        Intent intent = new Intent(PROMPT_ACTIVATE_ACTION);
        resolveTargetPackage(intent, context, ComponentType.ACTIVITY);
        intent.putExtra(EXTRA_SIM_ID, simIndex);
        intent.putExtra(EXTRA_ACTIVATE_FEATURE_INDEX, featureIndex);
        intent.putExtra(EXTRA_ACTIVATE_REASON, reason);
        intent.putExtra(EXTRA_ACTIVATE_SOURCE, source);
        intent.putExtra(EXTRA_ACTIVATE_EXTRA, promptExtra);
        intent.putExtra(EXTRA_INTRODUCTION, introduction);
        context.startActivity(intent);
    }

    private static boolean isTelephonyAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Sets the primary package on the intent, then asks PackageManager for an activity or a
     * service, depending on type. If nothing resolves, the package is switched to
     * INTENT_PACKAGE_XMSF without a second lookup.
     */
    private static void  resolveTargetPackage(Intent intent, Context context, ComponentType type) {
        if(activateServicePackage == null){
            throw  new IllegalStateException("ActivateManager.sActivateServiceHostPackage == null.");
        }
        intent.setPackage(activateServicePackage);
        PackageManager pm = context.getPackageManager();
        boolean serviceNotExist = false;
        if (type == ComponentType.ACTIVITY) {
            serviceNotExist = pm.resolveActivity(intent, 0) == null;
        } else {
            serviceNotExist = pm.resolveService(intent, 0) == null;
        }

        if (serviceNotExist) {
            Log.w("ActivateManager", "fallabck to com.xiaomi.xmsf," + intent.toString());
            intent.setPackage(INTENT_PACKAGE_XMSF);
        }
    }

    /**
     * Returns as soon as binding has been requested. The remote query runs later, in
     * onServiceConnected. A negative index throws IllegalArgumentException.
     */
    public ActivateResult<Bundle> getActivateInfo(final int simIndex) {
        if (simIndex < 0) {
            throw new IllegalArgumentException("negative sim index is not allowed");
        }
        return new ActivateFuture() {
            @Override
            protected void invokeRemote() throws RemoteException {
                getService().getActivateInfo(simIndex, getCallback());
            }
        }.bindAsync();
    }

    /**
     * Returns null on IOException, ActivateException or timeout. The IllegalStateException that
     * checkNotMainThread throws on the main thread is not caught, so it reaches the caller.
     */
    public Bundle blockingGetActivateInfo(final int simIndex) {
        ActivateResult<Bundle> result = getActivateInfo(simIndex);
        try {
            return result.await();
        } catch (IOException|ActivateException|ActivateTimeoutException e) {
            Log.w("ActivateManager", "blockingGetActivateInfo error and return null:", e);
            return null;
        }
    }

    public interface ActivateResult<V> {
        V await() throws IOException, ActivateException, ActivateTimeoutException;
    }

    /**
     * FutureTask serves only as a result holder that can be set once. Its Callable is never run,
     * because the outcome arrives through set or setException, driven by the service connection
     * and the callback stub.
     */
    abstract class ActivateFuture extends FutureTask implements ActivateResult, ServiceConnection {
        private final AtomicBoolean boundOnce = new AtomicBoolean(false);
        /**
         * Guards unbindService so that it runs once, even when a success and a failure path both
         * fire.
         */
        private final AtomicBoolean unbound = new AtomicBoolean(false);
        private IActivateCallback callback = new CallbackStub();
        private IActivateService service;

        protected abstract void invokeRemote() throws RemoteException;

        // maps an error code reported by the activate service to an exception
        private Exception createException(int errCode) {
            // Codes 1, 3, 4, 9, 10 and 11 become an ActivateException carrying the code. Code 7
            // becomes ActivateCancelledException, which getResult rewraps with code 7. Code 6
            // becomes IOException. Any other code, such as 5, gets a message only, and its
            // errorCode stays 0.
            switch (errCode) {
                case 1:
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                    return new ActivateException(null, errCode);
                case 7:
                    return new ActivateCancelledException();
                case 6:
                    return new IOException();
                default:
                    return new ActivateException("Unknown activation failure " + errCode);
            }
        }

        /**
         * The Callable throws if it is ever run.
         */
        protected ActivateFuture() {
            super(new Callable() {
                @Override
                public Bundle call() throws Exception {
                    return neverCalled();
                }

                private Bundle neverCalled() throws Exception {
                    throw new IllegalStateException("this should never be called");
                }
            });
        }

        /**
         * Stores the result before releasing the connection, so a waiting get returns the bundle.
         */
        protected void complete(Bundle result) {
            super.set(result);
            unbind();
        }

        @Override
        public Object await() throws IOException, ActivateException, ActivateTimeoutException {
            return awaitResult();
        }

        protected IActivateCallback getCallback() {
            return callback;
        }

        protected IActivateService getService() {
            return service;
        }

        public final ActivateResult<Bundle> bindAsync() {
            bindOnce();
            return this;
        }

        /**
         * A second call throws IllegalStateException. If bindService returns false, the future
         * fails at once and any waiter is released.
         */
        protected void bindOnce() {
            if (!boundOnce.compareAndSet(false, true)) {
                throw new IllegalStateException("Could only bind() once");
            }

            if (!startBinding()) {
                setException(new ActivateException("fail to bind ActivateService"));
            }
        }

        /**
         * compareAndSet makes this idempotent: the first completion or failure unbinds, and every
         * later call does nothing.
         */
        protected void unbind() {
            if (unbound.compareAndSet(false, true)) {
                context.unbindService(this);

                final int pid = Process.myPid();
                final int uid = Process.myUid();
                Log.d("ActivateManager", "P" + pid + "_U" + uid + " service unbinded");
            }
        }

        protected boolean startBinding() {
            Intent intent = new Intent(ActivateIntents.ACTIVATE_PHONE_ACTION);
            resolveTargetPackage(intent, context, ComponentType.SERVICE);
            // BIND_AUTO_CREATE creates the service if it is not running. Success is reported
            // later, through onServiceConnected.
            return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }

        public Bundle awaitResult() throws IOException, ActivateTimeoutException, ActivateException {
            return this.getResult(null, null);
        }

        /**
         * A null timeout waits without limit. The main-thread check is skipped once the future is
         * done, so a finished result can be read on the main thread.
         */
        private Bundle getResult(Long timeout, TimeUnit unit)
                throws IOException, ActivateException, ActivateTimeoutException {
            if (!isDone()) {
                checkNotMainThread();
            }
            try {
                if (timeout == null) {
                    return (Bundle) get();
                } else {
                    return (Bundle) get(timeout, unit);
                }
            } catch (CancellationException e) {
                Log.w("ActivateManager", "internalGetResult caught Exception and will re-throw", e);
            } catch (TimeoutException e) {
                Log.w("ActivateManager", "internalGetResult caught Exception and will re-throw", e);
            } catch (InterruptedException e) {
                Log.w("ActivateManager", "internalGetResult caught Exception and will re-throw", e);
            } catch (ExecutionException e) {
                Log.w("ActivateManager", "internalGetResult caught Exception and will re-throw", e);
                // Unwraps the stored failure. IOException, ActivateException and Error are
                // rethrown as they are. The private cancellation type gets code 7, and anything
                // else, such as a RemoteException, is wrapped.
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else if (cause instanceof ActivateException) {
                    throw (ActivateException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                } else if (cause instanceof ActivateCancelledException) {
                    // 7 is the cancellation error code
                    throw new ActivateException(cause, 7);
                } else {
                    throw new ActivateException(cause);
                }
            } finally {
                // Runs on every exit. A finished future ignores it. An unfinished one becomes
                // cancelled, so a later set or setException has no effect.
                cancel(true);
            }
            // Reached only after cancellation, timeout or interruption; all three are reported as
            // a timeout.
            throw new ActivateTimeoutException();
        }

        private void checkNotMainThread() {
            // Threads without a Looper have a null looper and pass the check.
            Looper looper = Looper.myLooper();
            if (looper != null && looper == context.getMainLooper()) {
                IllegalStateException exception = new IllegalStateException(
                        "calling this from your main thread can lead to deadlock");
                Log.w("ActivateManager", "calling this from your main thread can lead to deadlock and/or ANRs",
                        exception);
                throw exception;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Without the telephony feature, no remote call is made on this connection and the
            // call fails.
            if (!isTelephonyAvailable(context)) {
                setException(new ActivateException("telephony is not available"));
                return;
            }
            final int pid = Process.myPid();
            final int uid = Process.myUid();
            Log.d("ActivateManager", "P" + pid + "_U" + uid + "onServiceConnected");
            // invokeRemote reaches the remote interface through getService, so the service must be
            // stored before that call. A RemoteException from the call fails the future.
            this.service = IActivateService.Stub.asInterface(service);
            try {
                invokeRemote();
            } catch (RemoteException e) {
                setException(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect before any result fails the future. After completion it only clears the
            // reference.
            if (!isDone()) {
                Log.w("ActivateManager", "cloud service disconnected, but task is not completed");
                setException(new ActivateException("active service exits unexpectedly"));
            }
            service = null;
        }

        /**
         * Sends FutureTask's own set through complete, so every success also unbinds. complete
         * calls super.set, so the two do not recurse.
         */
        @Override
        protected void set(Object bundle) {
            complete((Bundle) bundle);
        }

        @Override
        protected void setException(Throwable t) {
            super.setException(t);
            unbind();
        }

        /**
         * Incoming binder calls from the service. onError drops the message and keeps only the
         * code.
         */
        class CallbackStub extends IActivateCallback.Stub {

            @Override
            public void onResult(Bundle bundle) throws RemoteException {
                complete(bundle);
            }

            @Override
            public void onError(int errCode, String msg) throws RemoteException {
                setException(createException(errCode));
            }
        }
    }

    /**
     * Private, so it never leaves this class. getResult turns it into an ActivateException with
     * code 7.
     */
    private static class ActivateCancelledException extends Exception {
        public ActivateCancelledException() {
        }
    }
}
