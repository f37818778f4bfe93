/*
 * A request with method code 0, logged as GET, whose outcome completes a ResponseFuture. Errors
 * reach the future through a RequestErrorForwarder built from it, and responses arrive through
 * deliverResponse. The URL is logged on construction. Response headers and status are always
 * logged, and the body only when logging is enabled.
 */
package unnamed;

import java.util.Map;

public final class NetworkRequest extends BaseRequest {
    private final ResponseFuture future;
    private final RequestLogger logger;

    public NetworkRequest(String url, Map map, ResponseFuture future) {
        // The same future receives errors through the forwarder and successes through
        // deliverResponse.
        super(0, url, new RequestErrorForwarder(future));
        this.future = future;
        this.logger = new RequestLogger(null);
        this.logger.logRequest(url, "GET", null, null);
    }

    @Override
    protected final void deliverResponse(Object obj) {
        HttpResponse response = (HttpResponse) obj;
        Map headers = response.headers;
        int statusCode = response.statusCode;
        this.logger.logResponse(headers, statusCode);
        byte[] data = response.data;
        // Body logging is skipped when logging is disabled or the response carries no data.
        if (RequestLogger.isEnabled() && data != null) {
            this.logger.logResponseBody(data);
        }
        // The future is completed only after logging finishes.
        this.future.set(response);
    }

    @Override
    protected final ParsedResult parseNetworkResponse(HttpResponse response) {
        // The raw response is wrapped as a success together with cache data parsed from its
        // headers, so parsing here never reports failure.
        return ParsedResult.success(response, CacheHeaderParser.parse(response));
    }
}
