/*
 * Checked exception for activation failures. Only the (Throwable, int) constructor stores an error
 * code; every other constructor leaves it at 0.
 */
package com.xiaomi.accountsdk.activate;

public class ActivateException extends Exception{

	private int errorCode;
	public ActivateException(){
		super();
	}
	public ActivateException(String message){
		super(message);
	}
	public ActivateException(Throwable th, int errCode) {
		super(th);
		this.errorCode = errCode;
	}
	public ActivateException(Throwable th) {
		super(th);
	}
}
