package com.xiaomi.common.model;

/**
 * The credentials an AccountTokenHolder keeps; nothing in the project reads their contents.
 */
public class Credentials {
}
