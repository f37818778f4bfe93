package unnamed;

import java.util.Map;

public final class NetworkRequest extends BaseRequest {
    private final ResponseFuture listener;
    private final RequestLogger client;

    public NetworkRequest(String url, Map map, ResponseFuture future) {
        super(0, url, new RequestErrorForwarder(future));
        this.listener = future;
        this.client = new RequestLogger(null);
        this.client.logRequest(url, "GET", null, null);
    }

    @Override
    protected final void deliverResponse(Object obj) {
        HttpResponse response = (HttpResponse) obj;
        Map headers = response.headers;
        int statusCode = response.statusCode;
        RequestLogger logger = this.client;
        logger.logResponse(headers, statusCode);
        byte[] data = response.data;
        if (RequestLogger.isEnabled() && data != null) {
            logger.logResponseBody(data);
        }
        this.listener.set(response);
    }

    @Override
    protected final ParsedResult parseNetworkResponse(HttpResponse response) {
        return ParsedResult.success(response, CacheHeaderParser.parse(response));
    }
}
