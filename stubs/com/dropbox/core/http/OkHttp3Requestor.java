/*
 * Stand-in for the Dropbox SDK 2.1.2's com.dropbox.core.http.OkHttp3Requestor (same name; the project's
 * classes come ahead of the SDK jar). The SDK's own one sends the requests over OkHttp 3 with TLS pinned
 * to Dropbox's servers, which nothing on this machine can answer. This one keeps the HttpRequestor
 * contract the SDK uses (startPost/startPut give an Uploader whose body is collected; finish() answers)
 * and hands each request to LocalDropboxServer, which answers it in process from <cloud.dir>/dropbox.
 * The app only uses INSTANCE (DboxClientFactory); the OkHttpClient constructor and getClient() of the
 * SDK's class are left out, as OkHttp is not on the class path.
 */
package com.dropbox.core.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class OkHttp3Requestor extends HttpRequestor {

    public static final OkHttp3Requestor INSTANCE = new OkHttp3Requestor();

    public OkHttp3Requestor() {
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return LocalDropboxServer.handle(url, copy(headers), new byte[0], null);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
        return new LocalUploader(url, copy(headers));
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        return new LocalUploader(url, copy(headers));
    }

    private static List<Header> copy(Iterable<Header> headers) {
        List<Header> out = new ArrayList<Header>();
        if (headers != null) {
            for (Header header : headers) {
                out.add(header);
            }
        }
        return out;
    }

    /**
     * Collects the request body: in memory for RPC calls, in a temporary file for content calls
     * (uploads of up to 150 MiB), then answers on finish().
     */
    private static final class LocalUploader extends Uploader {
        private final String url;
        private final List<Header> headers;
        private final File contentFile;
        private final ByteArrayOutputStream rpcBody;
        private final OutputStream body;
        private boolean done;

        LocalUploader(String url, List<Header> headers) throws IOException {
            this.url = url;
            this.headers = headers;
            if (url.contains("/2/files/upload")) {
                contentFile = File.createTempFile("dropbox-body-", ".tmp");
                contentFile.deleteOnExit();
                rpcBody = null;
                body = new FileOutputStream(contentFile);
            } else {
                contentFile = null;
                rpcBody = new ByteArrayOutputStream();
                body = rpcBody;
            }
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
            closeBody();
            if (!done && contentFile != null) {
                contentFile.delete();
            }
            done = true;
        }

        @Override
        public void abort() {
            close();
        }

        @Override
        public Response finish() throws IOException {
            if (done) {
                throw new IllegalStateException("This uploader is already finished.");
            }
            body.close();
            done = true;
            return LocalDropboxServer.handle(url, headers, rpcBody == null ? null : rpcBody.toByteArray(),
                    contentFile);
        }

        private void closeBody() {
            try {
                body.close();
            } catch (IOException e) {
                // nothing left to write
            }
        }
    }
}
