/*
 * Stand-in for the bundled JSON stream reader (obfuscated name a.a.a.d.i): hands on to
 * android.util.JsonReader; e() peeks at the next token.
 */
package a.a.a.d;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;

public class i {
    final JsonReader mReader;

    public i(Reader in) {
        mReader = new JsonReader(in);
    }

    public k e() throws IOException {
        return k.valueOf(mReader.peek().name());
    }
}
