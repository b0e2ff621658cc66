/*
 * Holds the outcome of a VIP event as a mutable state code, error message and arbitrary value. The
 * shorter constructors chain to the three-argument one, so missing parts default to state -1, an
 * empty message and a null value.
 */
package com.xiaomi.vip.result;

/**
 * VIP事件的结果：状态、错误信息和值。
 */
public class VipResult {
    /**
     * These instances are shared and their fields are public and mutable, so a change to one is
     * seen everywhere it is used; copy() gives an independent instance.
     */
    public static final VipResult STATE_IDLE = new VipResult(0);
    public static final VipResult STATE_READY = new VipResult(1);
    public static final VipResult STATE_TIMEOUT = new VipResult(90000);

    public int state;
    public String errMsg;
    public Object value;

    public VipResult() {
        this(-1);
    }

    public VipResult(int state) {
        this(state, "", null);
    }

    public VipResult(int state, String errMsg) {
        this(state, errMsg, null);
    }

    public VipResult(int state, String errMsg, Object value) {
        this.state = state;
        this.errMsg = errMsg;
        this.value = value;
    }

    /**
     * Shallow: the new result refers to the same value object as this one.
     */
    public VipResult copy() {
        return new VipResult(state, errMsg, value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public String toString() {
        return String.format("{state = %d, errMsg = %s, value = %s}", state, errMsg, value);
    }
}
