/*
 * Declares an abstract subclass of ProtoMessageBase that adds no members of its own.
 */
package unnamed;

public abstract class AbstractProtoMessage
    extends ProtoMessageBase {}
