/*
 * Holds one public, mutable static string named protocolVersion.
 */
package com.xiaomi.accountsdk.account;

public class AccountConstants
{
    public static String protocolVersion = "0008";
}
