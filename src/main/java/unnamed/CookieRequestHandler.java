/*
 * Turns a pending request into an HttpRequestSpec, or records and throws a RequestBuildException
 * when the request info is not in the buildable status. On the success path it reads the timeout
 * from the config and assembles headers: an optional Cookie header, filtered or not depending on a
 * feature flag, plus config headers for custom-header requests. It then encodes the body and marks
 * the shared RequestTrace successful before handing it to the TraceRecorder. The error path stores
 * the exception on the same trace and records it before throwing, so both outcomes reach the
 * recorder.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CookieRequestHandler implements ThrowingTransform {
    private final String cookie;
    private final TraceRecorder recorder;
    private final RequestTrace trace;
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE; group 1 of each match supplies one cookie part in the
     * filter loop.
     */
    private static final Pattern COOKIE_PATTERN = Pattern.compile("", 2);

    @Override
    public final Object apply(Object obj) {
        try {
            PendingRequest pending = (PendingRequest) obj;
            // Falls back to 60000 ms when http_timeout_millis is absent from the config.
            int timeoutMillis = PendingRequest.getConfig(pending).optInt("http_timeout_millis", 60000);
            RequestInfo info = PendingRequest.getRequestInfo(pending);
            // Status -2 is the only status that builds a spec; every other status falls through to
            // the exception path below.
            if (info.getStatus() == -2) {
                HashMap headers = new HashMap();
                // A Cookie header is considered only when the request allows cookies and a
                // non-empty cookie string was supplied.
                if (PendingRequest.getRequestInfo(pending).canSendCookies() && !TextUtils.isEmpty(this.cookie)) {
                    // With the filter flag on, the header value is rebuilt from pattern matches;
                    // with it off, the whole cookie string is sent unchanged.
                    if (((Boolean) FlagStore.getInstance().getValue(FeatureFlags.FILTER_COOKIES)).booleanValue()) {
                        String str = this.cookie;
                        String join;
                        if (TextUtils.isEmpty(str)) {
                            join = "";
                        } else {
                            Matcher matcher = COOKIE_PATTERN.matcher(str);
                            join = "";
                            // Kept parts are joined with "; " between them, so parts p1 and p2
                            // give "p1; p2"; a match whose group 1 is null is skipped.
                            while (matcher.find()) {
                                String part = matcher.group(1);
                                if (part != null) {
                                    if (!part.toLowerCase(Locale.ROOT).startsWith("") && !part.toLowerCase(Locale.ROOT).startsWith("")) {
                                        continue;
                                    }
                                    if (!TextUtils.isEmpty(join)) {
                                        join = join.concat("; ");
                                    }
                                    join = join.concat(part);
                                }
                            }
                        }
                        // If no part survived the filter, no Cookie header is added at all rather
                        // than an empty one.
                        if (!TextUtils.isEmpty(join)) {
                            headers.put("Cookie", join);
                        }
                    } else {
                        headers.put("Cookie", this.cookie);
                    }
                }
                // Config headers are added only for requests flagged as using custom headers, and
                // the same flag is passed into the spec.
                if (PendingRequest.getRequestInfo(pending).usesCustomHeaders()) {
                    HeaderUtils.addHeaders(headers, PendingRequest.getConfig(pending));
                }
                // A missing or empty body becomes the empty string, so getBytes always has a
                // string to encode.
                String body = (PendingRequest.getRequestInfo(pending) == null || TextUtils.isEmpty(PendingRequest.getRequestInfo(pending).getBody())) ? "" : PendingRequest.getRequestInfo(pending).getBody();
                // The trace is marked and recorded before the spec is returned, so the recorder
                // sees success once the spec is built, before any request is sent.
                this.trace.setSuccess(true);
                this.recorder.record(this.trace);
                // The spec carries the URL, timeout, header map, body bytes in REQUEST_CHARSET, an
                // empty string and the custom-header flag.
                return new HttpRequestSpec(PendingRequest.getRequestInfo(pending).getUrl(), timeoutMillis, headers, body.getBytes(TextCharsets.REQUEST_CHARSET), "", PendingRequest.getRequestInfo(pending).usesCustomHeaders());
            }
            RequestBuildException exception;
            // Status 1 means URL building failed with errors. They are joined with ", " (errors a
            // and b give "a, b"), logged as a warning and placed in the message under code 2. Any
            // other status gets code 1 with no message.
            if (info.getStatus() == 1) {
                String errors = "";
                if (info.getErrors() != null) {
                    errors = TextUtils.join(", ", info.getErrors());
                    ClientLog.warn(errors);
                }
                exception = new RequestBuildException(2, "Error building request URL: ".concat(String.valueOf(errors)));
            } else {
                exception = new RequestBuildException(1);
            }
            // The error is stored on the trace before the trace is recorded, then thrown.
            this.trace.setError(exception);
            this.trace.setSuccess(false);
            this.recorder.record(this.trace);
            throw exception;
        } catch (Throwable thrown) {
            // Every throwable, including the RequestBuildException thrown above, is rethrown
            // unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The trace passed here is mutated by apply with the success flag or error before it is
     * recorded.
     */
    public CookieRequestHandler(String cookie, TraceRecorder recorder, RequestTrace trace) {
        this.cookie = cookie;
        this.recorder = recorder;
        this.trace = trace;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
