/*
 * Makes one-shot, blocking calls into an account service bound by intent. Each public method
 * builds a RemoteMethodInvoker whose innerInvoke performs one remote call. invoke binds to the
 * service and waits on a future until onServiceConnected has run that call on a new thread and
 * stored its result, then unbinds. Binding failures, interrupts and remote or runtime errors all
 * give null, which invalidateSnsAccessToken maps to false.
 */
package miui.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.accountsdk.account.AccountService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class XiaomiAccountManager {
    /**
     * Used only as a template: invoke copies it before setting the package, so this shared intent
     * is never changed.
     */
    private static Intent BIND_INTENT = new Intent(
            "android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE");
    private static String ACCOUNT_PACKAGE_NAME = "com.xiaomi.account";
    private static final String TAG = "XiaomiAccountManager";

    // A future that is only ever completed through setResult.
    private static class AsyncFuture<V> extends FutureTask<V> {
        public AsyncFuture() {
            // This callable never runs, because the future's run is never called; get only waits
            // for set.
            super(new Callable<V>() {
                public V call() throws Exception {
                    throw new IllegalStateException("this should never be called");
                }
            });
        }

        /**
         * set completes the future and wakes any thread blocked in get; once the future is done,
         * later calls have no effect.
         */
        public void setResult(V v) {
            set(v);
        }
    }

    /**
     * Each instance serves one call. Its future completes once, so invoking the same instance
     * again returns the first result.
     */
    private static abstract class RemoteMethodInvoker<R> implements ServiceConnection {
        private final AsyncFuture<R> future;
        private final Context mContext;
        private R mResult;

        public abstract R innerInvoke(AccountService accountService) throws RemoteException;

        public RemoteMethodInvoker(Context ctx) {
            this.future = new AsyncFuture<R>();
            this.mResult = null;
            if (ctx == null) {
                throw new IllegalArgumentException("context can't be null");
            }
            // Binding and unbinding both go through this one application context, so they always
            // match.
            this.mContext = ctx.getApplicationContext();
        }

        public void onServiceConnected(ComponentName name, final IBinder service) {
            // ServiceConnection callbacks arrive on the main thread, so the remote call runs on
            // its own thread. For the same reason invoke must not be called on the main thread, or
            // its wait would keep the connection callback from ever running.
            new Thread() {
                public void run() {
                    AccountService account = AccountService.Stub.asInterface(service);
                    RemoteMethodInvoker.this.mResult = null;
                    try {
                        RemoteMethodInvoker.this.mResult = RemoteMethodInvoker.this
                                .innerInvoke(account);
                    } catch (RemoteException | RuntimeException e) {
                        Log.e(XiaomiAccountManager.TAG,
                                "error while invoking account service methods", e);
                    }
                    RemoteMethodInvoker.this.future.setResult(RemoteMethodInvoker.this.mResult);
                    super.run();
                }
            }.start();
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Returns null when binding fails, on interrupt, or when the remote call failed. After a
         * successful bind, every exit path unbinds.
         */
        public R invoke() {
            Intent intent = new Intent(XiaomiAccountManager.BIND_INTENT);
            intent.setPackage(XiaomiAccountManager.ACCOUNT_PACKAGE_NAME);
            if (this.mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                try {
                    // Blocks until the worker thread sets the result. If the service never
                    // connects, this waits with no time limit.
                    R result = this.future.get();
                    this.mContext.unbindService(this);
                    return result;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that get cleared, so callers can still see it.
                    Thread.currentThread().interrupt();
                    this.mContext.unbindService(this);
                    return null;
                } catch (ExecutionException e2) {
                    this.mContext.unbindService(this);
                    return null;
                } catch (Throwable th) {
                    this.mContext.unbindService(this);
                    // Any other error still unbinds first, then propagates unchanged.
                    throw th;
                }
            }
            return null;
        }
    }

    /**
     * Returns the result of the service's getSidByName for name, or null on any failure that
     * invoke absorbs.
     */
    public static String getSnsAccessToken(Context ctx, final String name) {
        return new RemoteMethodInvoker<String>(ctx) {
            public String innerInvoke(AccountService account) throws RemoteException {
                return account.getSidByName(name);
            }
        }.invoke();
    }

    /**
     * Returns what verifyCredentials reports for name and token; a null from invoke, meaning a
     * failed call, becomes false.
     */
    public static boolean invalidateSnsAccessToken(Context ctx, final String name,
            final String token) {
        Boolean ret = new RemoteMethodInvoker<Boolean>(ctx) {
            public Boolean innerInvoke(AccountService account) throws RemoteException {
                return account.verifyCredentials(name, token);
            }
        }.invoke();
        return ret == null ? false : ret.booleanValue();
    }
}
