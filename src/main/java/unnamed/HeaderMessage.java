/*
 * A lite message with a header submessage, an int status and unknown fields. One default instance
 * is created and registered with LiteMessage when the class initializes. dynamicMethod answers
 * LiteMessage's numbered requests, and package-level static setters let the builder change fields.
 * parseFrom and newBuilder both start from that default instance.
 */
package unnamed;

public final class HeaderMessage extends LiteMessage implements MessageView {
    static final HeaderMessage DEFAULT_INSTANCE;
    int bitField0;
    MessageHeader header;
    int status;
    /**
     * A fresh instance starts with ByteSequence.EMPTY rather than null.
     */
    ByteSequence unknownFields = ByteSequence.EMPTY;

    static {
        HeaderMessage headerMessage = new HeaderMessage();
        DEFAULT_INSTANCE = headerMessage;
        LiteMessage.registerDefault(HeaderMessage.class, headerMessage);
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // Cases are offset by one. Method 1 returns the byte 1, 3 the message info built from the
        // default instance, 4 a new instance, 5 a new builder and 6 the default instance. Method 2
        // and any unknown number return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return LiteMessage.buildMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new HeaderMessage();
            case 4:
                return new HeaderMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static HeaderMessageBuilder newBuilder() {
        return (HeaderMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static HeaderMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static HeaderMessage parseFrom(ByteSequence data, ParseRegistry registry) {
        return (HeaderMessage) LiteMessage.parseMessage(DEFAULT_INSTANCE, data, registry);
    }

    /**
     * Status has no presence bit; the value is simply overwritten.
     */
    static void setStatus(HeaderMessage message, int value) {
        message.status = value;
    }

    static void setHeader(HeaderMessage message, MessageHeader header) {
        // getClass() throws NullPointerException for a null header before any field changes.
        header.getClass();
        message.header = header;
        // Bit 0 of bitField0 records that a header was set.
        message.bitField0 |= 1;
    }

    public final int getStatus() {
        return this.status;
    }

    public final MessageHeader getHeader() {
        MessageHeader current = this.header;
        // An unset header reads as MessageHeader's default instance, so callers always get a
        // non-null header.
        return current == null ? MessageHeader.getDefaultInstance() : current;
    }

    public final ByteSequence getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Private, so other classes obtain instances through the default instance, the builder or
     * parseFrom.
     */
    private HeaderMessage() {
    }
}
