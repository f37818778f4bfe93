/*
 * Builds a PayloadMessage from its default instance; setPayload calls ensureMutable before writing
 * into instance and returns the builder for chaining.
 */
package unnamed;

public final class PayloadMessageBuilder extends MessageBuilder
        implements MessageContract {

    public final PayloadMessageBuilder setPayload(Payload payload) {
        ensureMutable();
        PayloadMessage.setPayload((PayloadMessage) instance, payload);
        return this;
    }

    PayloadMessageBuilder(BuilderTag tag) {
        super(PayloadMessage.DEFAULT_INSTANCE);
    }
}
