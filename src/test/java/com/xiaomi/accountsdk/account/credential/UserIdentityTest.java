/*
 * Checks that UserIdentity parses "first,second" text into its two parts, serializes back to the
 * same text, and equals a value built with of.
 */
package com.xiaomi.accountsdk.account.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserIdentityTest {
    @Test
    public void parseAndSerializeRoundTrip() {
        UserIdentity id = UserIdentity.parse("123,abc");
        assertEquals("123", id.first);
        assertEquals("abc", id.second);
        assertEquals("123,abc", id.serialize());
        assertEquals(UserIdentity.of("123", "abc"), UserIdentity.parse(id.serialize()));
    }

    @Test
    public void parseRefusesAnythingButTwoNonEmptyParts() {
        assertNull(UserIdentity.parse(null));
        // Three parts, or an empty part on either side, give null, as does null input.
        assertNull(UserIdentity.parse("a,b,c"));
        assertNull(UserIdentity.parse(",b"));
        assertNull(UserIdentity.parse("a,"));
    }
}
