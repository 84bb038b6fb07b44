/*
 * Reads an HTTP-style header block from a buffered source. readHeaders pulls lines through
 * readLine until an empty one, adding each leniently to a Headers builder. readLine draws every
 * line from one shrinking length budget held in headerLimit.
 */
package app.http;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import okhttp3.Headers;
import okio.BufferedSource;

public final class HeaderReader {
    static {
        new Companion(null);
    }

    private final BufferedSource source;
    private long headerLimit;

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public HeaderReader(BufferedSource source) {
        Intrinsics.checkNotNullParameter(source, "source");

        this.source = source;
        this.headerLimit = 0x40000; // 256 KiB
    }

    public final Headers readHeaders() throws IOException {
        Headers.Builder builder = new Headers.Builder();
        while (true) {
            String line = readLine();
            // An empty line ends the block; it is consumed but never added.
            if (line.length() == 0) break;
            builder.addLenient$okhttp(line);
        }
        return builder.build();
    }

    public final String readLine() throws IOException {
        String line = source.readUtf8LineStrict(headerLimit);
        // Later reads get only what earlier lines left, so the whole block shares one budget.
        headerLimit -= line.length();
        return line;
    }
}
