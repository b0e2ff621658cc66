/*
 * Defines a Binder remote interface for account data and tokens, with a server-side Stub and a
 * client-side Proxy that must agree exactly on the wire format. Each Proxy method writes the
 * descriptor token and its arguments into a Parcel and calls transact with a fixed code. It then
 * reads back either a remote exception or the result. Stub.onTransact reads the same fields in the
 * same order, calls the abstract method a subclass implements, and writes the reply. An Account in
 * a request, or an AccountInfo or file descriptor in a reply, travels as an int presence flag of 1
 * or 0, followed by its contents only when present.
 */
package com.xiaomi.accountsdk.account;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface AccountService extends IInterface
{
    /**
     * Through a Proxy, each of these calls can throw RemoteException, either from transact itself
     * or from an exception the server wrote into the reply.
     */
    ParcelFileDescriptor getAvatarFileDescriptor(Account account) throws RemoteException;
    String getAvatarUrl(Account account) throws RemoteException;
    AccountInfo getAccountInfo(boolean flag, Account account) throws RemoteException;
    String getEmail(Account account) throws RemoteException;
    ParcelFileDescriptor getFileDescriptor(String name) throws RemoteException;
    String getNickname(Account account) throws RemoteException;
    String getPassToken(Account account) throws RemoteException;
    String getServiceToken(Account account, String sid, String param, boolean flag) throws RemoteException;
    String getSidByName(String name) throws RemoteException;
    String getUserId(Account account) throws RemoteException;
    boolean verifyCredentials(String userId, String password) throws RemoteException;

    /**
     * Server-side base class: a subclass supplies the eleven account methods, and onTransact turns
     * each incoming transaction code into a call on one of them.
     */
    abstract class Stub extends Binder implements AccountService
    {
        /**
         * Returns null for a null binder. A same-process object registered under the descriptor
         * string that implements this interface is returned as is, so calls skip parceling. Any
         * other binder is wrapped in a Proxy that parcels every call.
         */
        public static AccountService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
            if ((localInterface != null) && ((localInterface instanceof AccountService)))
                return (AccountService)localInterface;
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        						  throws RemoteException
        {
            // default is listed first, but Java picks cases by value. Any code other than 1 to 11
            // and INTERFACE_TRANSACTION is therefore passed to Binder.onTransact.
            switch (code)
            {
	        	default:
	        		return super.onTransact(code, data, reply, flags);
	        	case 1:
	        	{
	        		// enforceInterface checks the descriptor token the Proxy wrote first and
	        		// throws SecurityException on a mismatch, before any argument is read.
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		Account account;
	        		// A nonzero int means an Account parcel follows, and 0 means the method
	        		// receives null. Proxy.getPassToken writes the matching flag.
	        		if (data.readInt() != 0)
	        			account = Account.CREATOR.createFromParcel(data);
	        		else
	        			account = null;
	        		String passToken = getPassToken(account);
	        		// writeNoException must precede the result, because the Proxy's readException
	        		// consumes that header before it reads the string.
	        		reply.writeNoException();
	        		reply.writeString(passToken);
	        		return true;
	        	}
	        	// Code 2 has the same request layout as code 1, a presence flag plus an optional
	        	// Account, and replies with getUserId's string.
	        	case 2:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		String userId;
	        		Account account;
	        		if (data.readInt() != 0)
	        			account = Account.CREATOR.createFromParcel(data);
	        		else
	        			account = null;
	        		userId = getUserId(account);
	        		reply.writeNoException();
	        		reply.writeString(userId);
	        		return true;
	        	}
	        	// Code 3 reads one optional Account and replies with getEmail's string, which may
	        	// be null.
	        	case 3:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		String email;
	        		Account account;
	        		if (data.readInt() != 0)
	        			account = Account.CREATOR.createFromParcel(data);
	        		else
	        			account = null;
	        		email = getEmail(account);
	        		reply.writeNoException();
	        		reply.writeString(email);
	        		return true;
	        	}
	        	// Code 4 follows the same optional-Account request and single-string reply as
	        	// codes 1 to 3, routed to getNickname.
	        	case 4:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		String nickname;
	        		Account account;
	        		if (data.readInt() != 0)
	        			account = Account.CREATOR.createFromParcel(data);
	        		else
	        			account = null;
	        		nickname = getNickname(account);
	        		reply.writeNoException();
	        		reply.writeString(nickname);
	        		return true;
	        	}
	        	// Code 5 routes to getAvatarUrl with the same one-Account request and one-string
	        	// reply.
	        	case 5:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		String avatarUrl;
	        		Account account;
	        		if (data.readInt() != 0)
	        			account = Account.CREATOR.createFromParcel(data);
	        		else
	        			account = null;
	        		avatarUrl = getAvatarUrl(account);
	        		reply.writeNoException();
	        		reply.writeString(avatarUrl);
	        		return true;
	        	}
	        	// Code 6 returns a descriptor rather than a string, so the reply adds its own
	        	// presence int. A null result is sent as 0 with nothing after it.
	        	case 6:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		ParcelFileDescriptor avatarDescriptor;
	        		Account account;
	        		if (data.readInt() != 0)
	        			account = Account.CREATOR.createFromParcel(data);
	        		else
	        			account = null;
	        		avatarDescriptor = getAvatarFileDescriptor(account);
	        		reply.writeNoException();
	        		if (avatarDescriptor != null)
	        		{
	        			reply.writeInt(1);
	        			// With PARCELABLE_WRITE_RETURN_VALUE, ParcelFileDescriptor closes the
	        			// server's copy after writing it. The Proxy gets its own descriptor
	        			// through CREATOR.
	        			avatarDescriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	        			return true;
	        		}
	        		reply.writeInt(0);
	        		return true;
	        	}
	        	case 7:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		// The boolean flag is read before the Account, matching the order
	        		// Proxy.getAccountInfo writes them. Swapping either side would read the flag
	        		// as the presence marker.
	        		boolean flag = data.readInt() != 0;
	        		AccountInfo accountInfo;
	        		Account account;
	        		if (data.readInt() != 0)
	        			account = Account.CREATOR.createFromParcel(data);
	        		else
	        			account = null;
	        		accountInfo = getAccountInfo(flag, account);
	        		reply.writeNoException();
	        		if (accountInfo != null)
	        		{
	        			reply.writeInt(1);
	        			// AccountInfo is written with the same return-value flag and rebuilt on
	        			// the client through AccountInfo.CREATOR, so both sides must use the same
	        			// AccountInfo layout.
	        			accountInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	        			return true;
	        		}
	        		reply.writeInt(0);
	        		return true;
	        	}
	        	case 8:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		// Code 8 takes a name string instead of an Account, and its reply uses the
	        		// same presence int and descriptor layout as code 6.
	        		ParcelFileDescriptor fileDescriptor = getFileDescriptor(data.readString());
	        		reply.writeNoException();
	        		if (fileDescriptor != null)
	        		{
	        			reply.writeInt(1);
	        			fileDescriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	        			return true;
	        		}
	        		reply.writeInt(0);
	        		return true;
	        	}
	        	case 9:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		Account account;
	        		String sid;
	        		String param;
	        		boolean flag;
	        		String serviceToken;
	        		// The request order is Account presence and contents, then sid, then param,
	        		// then the flag as an int. Proxy.getServiceToken writes exactly this order.
	        		if (data.readInt() != 0)
	        			account = Account.CREATOR.createFromParcel(data);
	        		else
	        			account = null;
	        		sid = data.readString();
	        		param = data.readString();
	        		if (data.readInt() != 0)
	        			flag = true;
	        		else
	        			flag = false;
	        		serviceToken = getServiceToken(account, sid, param, flag);
	        		reply.writeNoException();
	        		reply.writeString(serviceToken);
	        		return true;
	        	}
	        	case 10:
	        	{
	        		// Code 10 carries only one string each way, with no Account flag.
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		String name = data.readString();
	        		String sid = getSidByName(name);
	        		reply.writeNoException();
	        		reply.writeString(sid);
	        		return true;
	        	}
	        	case 11:
	        	{
	        		data.enforceInterface("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		// Java evaluates the arguments left to right, so the first string written
	        		// becomes userId and the second becomes password. The boolean result goes back
	        		// as int 1 or 0.
	        		boolean verified = verifyCredentials(data.readString(), data.readString());
	        		reply.writeNoException();
	        		if (verified) 
	        			reply.writeInt(1);
	        		else 
	        			reply.writeInt(0);
	        		return true;
	        	}
	        	case IBinder.INTERFACE_TRANSACTION:
	        	{
	        		// Answers the framework's descriptor query with the descriptor string, without
	        		// reading the request.
	        		reply.writeString("com.xiaomi.accountsdk.account.IXiaomiAccountService");
	        		return true;
	        	}
        	}
        }

        /**
         * Client-side implementation holding the remote binder. Each method obtains two pooled
         * Parcels, fills the request, and calls transact with flags 0, which blocks the calling
         * thread until the reply arrives. Both parcels are recycled in finally, even when
         * readException throws.
         */
        private static class Proxy implements AccountService {
            private IBinder remoteBinder;

            Proxy(IBinder iBinder) {
                this.remoteBinder = iBinder;
            }

            /**
             * Returns the wrapped remote binder, so the proxy can be handed on or compared as an
             * IBinder.
             */
            public IBinder asBinder() {
                return this.remoteBinder;
            }

            @Override
            public ParcelFileDescriptor getFileDescriptor(String name) throws RemoteException {
                ParcelFileDescriptor parcelFileDescriptor;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    data.writeString(name);
                    // Code 8 must match the Stub's case for getFileDescriptor. The descriptor is
                    // read only when the preceding presence int is nonzero.
                    this.remoteBinder.transact(8, data, reply, 0);
                    // Rethrows an exception the server wrote in place of a result. Without this
                    // step, the exception header would be read as the presence int.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
                    } else {
                        parcelFileDescriptor = null;
                    }
                    return parcelFileDescriptor;
                } finally {
                	reply.recycle();
                	data.recycle();
                }
            }

            @Override
            public String getAvatarUrl(Account account) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 5 sends the same optional-Account layout the Stub's case 5 reads, and
                    // the reply string may be null.
                    this.remoteBinder.transact(5, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                	reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AccountInfo getAccountInfo(boolean flag, Account account) throws RemoteException {
                int hasAccount = 0;
                AccountInfo accountInfo;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    data.writeInt(flag ? 1 : 0);
                    if (account != null) {
                        // hasAccount starts at 0 and becomes 1 only for a non-null account, which
                        // keeps the flag and the Account contents in step. For example, a false
                        // flag with a null account writes the ints 0 and 0 and nothing else.
                        hasAccount = 1;
                    }
                    data.writeInt(hasAccount);
                    if (account != null) {
                        account.writeToParcel(data, 0);
                    }
                    this.remoteBinder.transact(7, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        accountInfo = AccountInfo.CREATOR.createFromParcel(reply);
                    } else {
                        accountInfo = null;
                    }
                    return accountInfo;
                } finally {
                	reply.recycle();
                	data.recycle();
                }
            }

            @Override
            public String getEmail(Account account) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 3 routes to getEmail on the server.
                    this.remoteBinder.transact(3, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                	reply.recycle();
                	data.recycle();
                }
            }

            @Override
            public String getNickname(Account account) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 4 routes to getNickname, with the Account written after its presence
                    // int.
                    this.remoteBinder.transact(4, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                	reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ParcelFileDescriptor getAvatarFileDescriptor(Account account) throws RemoteException {
                ParcelFileDescriptor parcelFileDescriptor;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 6: a missing avatar descriptor arrives as presence 0 and is returned as
                    // null.
                    this.remoteBinder.transact(6, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
                    } else {
                        parcelFileDescriptor = null;
                    }
                    return parcelFileDescriptor;
                } finally {
                	reply.recycle();
                	data.recycle();
                }
            }

            @Override
            public String getPassToken(Account account) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 1 routes to getPassToken, and the reply is a single string.
                    this.remoteBinder.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                	reply.recycle();
                	data.recycle();
                }
            }

            @Override
            public String getServiceToken(Account account, String sid, String param, boolean flag) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // sid and param come after the Account and before the flag, the same order the
                    // Stub's case 9 reads them. A null string written here is read back as null.
                    data.writeString(sid);
                    data.writeString(param);
                    data.writeInt(flag ? 1 : 0);
                    this.remoteBinder.transact(9, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                	reply.recycle();
                	data.recycle();
                }
            }

            @Override
            public String getSidByName(String name) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    data.writeString(name);
                    // Code 10 writes no Account flag, only the name.
                    this.remoteBinder.transact(10, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                	reply.recycle();
                	data.recycle();
                }
            }

            @Override
            public String getUserId(Account account) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 2 routes to getUserId on the server.
                    this.remoteBinder.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                	reply.recycle();
                	data.recycle();
                }
            }

            @Override
            public boolean verifyCredentials(String userId, String password) throws RemoteException {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.accountsdk.account.IXiaomiAccountService");
                    // userId is written before password because the Stub passes its first
                    // readString as userId.
                    data.writeString(userId);
                    data.writeString(password);
                    this.remoteBinder.transact(11, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, matching the Stub, which writes 1 or 0.
                    if (reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                    return result;
                } finally {
                	reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
