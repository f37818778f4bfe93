/*
 * Callback interface with one method for event payloads and one for requests with a timeline,
 * format and callback.
 */
package unnamed;

public interface Listener {
    void onEvent(EventPayload payload);

    void onRequest(RequestTimeline timeline, RequestFormat format, RequestCallback callback);
}
