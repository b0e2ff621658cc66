/*
 * For every nested type of the two committed R classes, finds the same-named nested type of the
 * app's generated R and asserts that each static int field has the same value there, counting the
 * fields compared.
 */
package com.xiaomi.mitv.commonwidget;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** The committed R files keep their numeric ids: each equals the one aapt generates. */
public class ResourceIdsTest {

    @Test
    public void committedRFilesAgreeWithGeneratedR() throws Exception {
        int checked = check(com.xiaomi.mitv.commonwidget.R.class) + check(mitv.sysapps.commons.R.class);
        // The total pins how many ids the committed classes declare, so adding or dropping one
        // fails the test until this number is updated.
        assertEquals(67, checked);
    }

    private static int check(Class<?> committed) throws Exception {
        int n = 0;
        for (Class<?> type : committed.getDeclaredClasses()) {
            // A nested type with no counterpart in the generated R throws ClassNotFoundException,
            // and a missing field throws NoSuchFieldException, failing the test.
            Class<?> generated = Class.forName("com.xiaomi.mitv.calendar.R$" + type.getSimpleName());
            for (Field f : type.getDeclaredFields()) {
                // Only static int fields count; int[] fields and others are skipped.
                if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
                    assertEquals(type.getSimpleName() + "." + f.getName(),
                            generated.getField(f.getName()).getInt(null), f.getInt(null));
                    n++;
                }
            }
        }
        return n;
    }
}
