/*
 * Stand-in for the platform's miui.util.Pools: a pool of StringBuilders; acquire gives an empty
 * builder, release hands it back for reuse.
 */
package miui.util;

import java.util.ArrayDeque;

public class Pools {
    private static final Pool<StringBuilder> STRING_BUILDER_POOL = new Pool<StringBuilder>();

    public static Pool<StringBuilder> getStringBuilderPool() {
        return STRING_BUILDER_POOL;
    }

    public static class Pool<T extends StringBuilder> {
        private final ArrayDeque<StringBuilder> mFree = new ArrayDeque<StringBuilder>();

        @SuppressWarnings("unchecked")
        public synchronized T acquire() {
            StringBuilder sb = mFree.poll();
            return (T) (sb != null ? sb : new StringBuilder());
        }

        public synchronized void release(T sb) {
            sb.setLength(0);
            mFree.push(sb);
        }
    }
}
