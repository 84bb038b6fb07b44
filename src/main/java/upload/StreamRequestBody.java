/*
 * writeTo first replays everything kept in sent, then moves the unread rest of the stream in
 * chunks of up to 8192 bytes, copying each chunk into sent before writing it to the sink.
 */
package upload;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A request body that copies an input stream to the request as it is written. The stream can be
 * read once, so the bytes read are kept: a retried request (OkHttp writes the body again) sends
 * them again before the rest of the stream. The length is unknown, so the body is sent chunked.
 */
public class StreamRequestBody extends RequestBody {
    private final MediaType contentType;
    private final InputStream inputStream;
    private final Buffer sent = new Buffer();

    public StreamRequestBody(MediaType contentType, InputStream inputStream) {
        this.contentType = contentType;
        this.inputStream = inputStream;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Writing a copy keeps sent whole, so a further attempt can replay the same bytes again.
        sink.writeAll(sent.copy());
        Source source = Okio.source(inputStream);
        // writeAll drains chunk, so the one buffer is empty before each read; read returns -1 once
        // the stream ends.
        for (Buffer chunk = new Buffer(); source.read(chunk, 8192) != -1; ) {
            chunk.copyTo(sent, 0, chunk.size());
            sink.writeAll(chunk);
        }
    }
}
