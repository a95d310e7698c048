/*
 * Buffers the whole response of a request that is not an include and tags it with an ETag built
 * from its length and a 31-based byte hash. When the client's If-None-Match equals that tag, it
 * answers 304 Not Modified. Included requests pass straight through.
 */
package quararix.freequery.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.util.AppServerUtil;

public class ETagFilter extends Filter {
	@Override
    protected void doInit() throws Exception {
    }

	@Override
    protected void doDestroy() {
    }

	@Override
    public void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws Exception {
        if (!isIncluded(request)) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Downstream output goes into byteArrayOutputStream instead of the client, so the tag
            // can be computed over the complete body.
            final GenericResponseWrapper wrapper = new GenericResponseWrapper(response, byteArrayOutputStream) {
                @Override
                public void flushBuffer() throws IOException {
                    // 服务器类型为 3 时不刷新缓冲区
                    if (AppServerUtil.getServerType() != 3) {
                        super.flushBuffer();
                    }
                }
            };

            chain.doFilter(request, wrapper);

            final byte[] bytes = byteArrayOutputStream.toByteArray();

            if (bytes == null) {
                return;
            }

            // An empty body is left alone: nothing is written and no ETag header is set.
            if (bytes.length == 0) {
                return;
            }

            String contentType = wrapper.getContentType();
            // getETag already wraps its value in quotes and this line adds a second pair, so a
            // 12-byte body gets a tag like ""12-<hash>"", and If-None-Match must carry exactly
            // that string.
            final String eTag = '"' + getETag(request, bytes) + '"';
            final String requestETag = request.getHeader("If-None-Match");

            if ((requestETag != null) && requestETag.equals(eTag)) {
                try {
                    response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                } catch (Throwable throwable) {
                    // If sending the 304 fails, the full body is sent with its headers, just as on
                    // a mismatch.
                    if (contentType != null) {
                        response.setContentType(contentType);
                    }

                    response.setContentLength(bytes.length);
                    response.setHeader("ETag", eTag);

                    final ServletOutputStream outputStream = response.getOutputStream();
                    outputStream.write(bytes);
                }
            } else {
                if (contentType != null) {
                    response.setContentType(contentType);                       
                }

                // Headers and body are copied from the buffer because the wrapper kept the body
                // away from the real response.
                response.setContentLength(bytes.length);
                response.setHeader("ETag", eTag);
                final ServletOutputStream outputStream = response.getOutputStream();
                outputStream.write(bytes);
            }

            return;
        }

        chain.doFilter(request, response);
    }

    private String getETag(final HttpServletRequest request, final byte[] value) {
        return "\"" + value.length + "-" + getByteArrayHashCode(value) + "\"";
    }

    /**
     * Uses the same 31-multiplier scheme as String.hashCode, over signed bytes with int overflow
     * wrapping; e.g. bytes {1, 2} give 31*1+2 = 33.
     */
    private int getByteArrayHashCode(final byte[] value) {
        int h = 0;
        int off = 0;
        final int len = value.length;

        for (int i = 0; i < len; i++) {
            h = (31 * h) + value[off++];
        }

        return h;
    }

    /**
     * Reports gzip support when the Accept-Encoding header contains 'gzip' anywhere, e.g.
     * 'deflate, gzip'.
     */
    @Override
    protected boolean acceptsGzipEncoding(final HttpServletRequest request) {
        final String ae = request.getHeader("Accept-Encoding");

        if ((ae != null) && (ae.indexOf("gzip") != -1)) {
            return true;
        }

        return false;
    }
}
