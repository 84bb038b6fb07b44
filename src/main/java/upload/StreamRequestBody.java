package upload;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A request body that copies an input stream to the request as it is written, without reading it
 * into memory first. The length is unknown, so the body is sent chunked.
 */
public class StreamRequestBody extends RequestBody {
    private final MediaType contentType;
    private final InputStream inputStream;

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
        Source source = Okio.source(inputStream);
        sink.writeAll(source);
    }
}
