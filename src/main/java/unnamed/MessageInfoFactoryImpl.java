/*
 * Resolves message metadata for classes deriving from GeneratedMessage, through one stateless
 * instance returned by getInstance. isMessageType only performs the subclass check. messageInfoFor
 * repeats that check, fetches the class's default instance and asks it for its info through a
 * dynamic method call.
 */
package unnamed;

final class MessageInfoFactoryImpl implements MessageInfoFactory {

  private static final MessageInfoFactoryImpl INSTANCE = new MessageInfoFactoryImpl();

  /**
   * Returns the shared factory instance.
   */
  public static MessageInfoFactoryImpl getInstance() {
    return INSTANCE;
  }

  private MessageInfoFactoryImpl() {
  }

  @Override
  public final boolean isMessageType(Class<?> clazz) {
    return GeneratedMessage.class.isAssignableFrom(clazz);
  }

  @Override
  public final MessageInfo messageInfoFor(Class<?> clazz) {
    if (GeneratedMessage.class.isAssignableFrom(clazz)) {
      try {
        Class<? extends GeneratedMessage> generatedClass =
            clazz.asSubclass(GeneratedMessage.class);

        GeneratedMessage defaultInstance =
            GeneratedMessage.getDefaultInstance(generatedClass);

        // Method id 3 yields the message info
        return (MessageInfo)
            defaultInstance.dynamicMethod(
                3,
                null,
                null);
      } catch (Exception e) {
        // Any failure fetching the default instance, or a result that is not a MessageInfo, is
        // rethrown unchecked with the class name and original cause.
        throw new RuntimeException("Unable to get message info for ".concat(clazz.getName()), e);
      }
    }

    throw new IllegalArgumentException("Unsupported message type: ".concat(clazz.getName()));
  }
}
