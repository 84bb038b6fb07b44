package app.http;

import stream.ByteSource;

import runtime.ConstructorMarker;
import runtime.NullChecks;

import java.io.EOFException;

import okhttp3.Headers;

public final class HeaderReader {
    static {
        new Companion(null);
    }

    private final ByteSource source;
    private long headerLimit;

    public static final class Companion {
        private Companion() {}

        public Companion(ConstructorMarker marker) {
            this();
        }
    }

    public HeaderReader(ByteSource source) {
        NullChecks.checkNotNullParameter(source, "source");

        this.source = source;
        // The budget is shared by every line this instance reads and is never reset.
        this.headerLimit = 0x40000; // 256 KiB
    }

    public final Headers readHeaders() throws EOFException {
        Headers.Builder builder = new Headers.Builder();
        while (true) {
            String line = readLine();
            // A blank line ends the header block.
            if (line.length() == 0) break;
            builder.c(line);
        }
        return builder.build();
    }

    public final String readLine() throws EOFException {
        String line = source.readLineStrict(headerLimit);
        // A 100-char line leaves 262044 for the remaining lines.
        headerLimit -= line.length();
        return line;
    }
}
