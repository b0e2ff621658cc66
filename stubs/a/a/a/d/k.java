/*
 * Stand-in for the bundled JSON stream reader's token kind (obfuscated name a.a.a.d.k), the same
 * tokens as android.util.JsonToken.
 */
package a.a.a.d;

public enum k {
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
