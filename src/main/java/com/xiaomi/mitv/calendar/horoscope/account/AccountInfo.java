/*
 * Mutable holder pairing a service token with an encrypted user id.
 */
package com.xiaomi.mitv.calendar.horoscope.account;

public class AccountInfo {
  public String serviceToken;
  public String encryptedUserId;
}
