/*
 * Message holding two Bytes values with a presence bit each, plus one shared default instance
 * registered with MessageBase; builders are created from that default instance.
 */
package unnamed;

public final class ConfigMessage extends MessageBase implements MessageContract {

    int bitField0;

    /**
     * Starts at 2, a value the default branch of dynamicMethod never writes, since that branch
     * only stores 0 or 1.
     */
    private byte memoizedIsInitialized = 2;

    Bytes firstValue;
    Bytes secondValue;

    static final ConfigMessage DEFAULT_INSTANCE;

    static {
        ConfigMessage defaultMessage;
        defaultMessage = new ConfigMessage();
        DEFAULT_INSTANCE = defaultMessage;
        MessageBase.registerDefaultInstance(ConfigMessage.class, defaultMessage);
    }

    private ConfigMessage() {
        Bytes empty = Bytes.EMPTY;
        firstValue = empty;
        secondValue = empty;
    }

    @Override
    protected final Object dynamicMethod(int method, Object argument, Object extra) {
        // Dispatch is on method minus one: method 1 returns the stored flag, 3 the message info, 4
        // a new message, 5 a new builder, 6 the default instance; any other value, such as 2,
        // records whether argument was null and returns null.
        switch (method - 1) {
            case 0: {
                return this.memoizedIsInitialized;
            }
            case 2: {
                Object[] fieldInfo = new Object[]{"", "", ""};
                return MessageBase.newMessageInfo(DEFAULT_INSTANCE, "", fieldInfo);
            }
            case 3: {
                return new ConfigMessage();
            }
            case 4: {
                return new ConfigMessageBuilder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
        }
        this.memoizedIsInitialized = argument == null ? (byte) 0 : (byte) 1;
        return null;
    }

    public static ConfigMessageBuilder newBuilder() {
        return (ConfigMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    static void setFirstValue(ConfigMessage message, Bytes value) {
        // Bit value 1 marks the first value as set and 2 the second; after both setters bitField0
        // is 3.
        message.bitField0 |= 1;
        message.firstValue = value;
    }

    static void setSecondValue(ConfigMessage message, Bytes value) {
        message.bitField0 |= 2;
        message.secondValue = value;
    }
}
