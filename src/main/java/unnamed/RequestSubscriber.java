/*
 * Action that hands its stored payload to each item it accepts; any item that is not a
 * PayloadReceiver throws ClassCastException.
 */
package unnamed;

final public class RequestSubscriber implements ListenerAction {

    public final EventPayload requestStream;

    @Override
    public void accept(Object requestItem) {
        PayloadReceiver request = (PayloadReceiver) requestItem;
        request.receive(requestStream);
    }

    public RequestSubscriber(EventPayload requestStream) {
        this.requestStream = requestStream;
    }
}
