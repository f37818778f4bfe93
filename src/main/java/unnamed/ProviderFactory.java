/*
 * Factory whose get builds a new ProvidedObject on every call; create returns a shared holder
 * instance.
 */
package unnamed;

public final class ProviderFactory
    implements ValueFactory {

     public static ProviderFactory create() {
          return ProviderFactoryHolder.instance();
     }

     @Override
     public final Object get() {
         return new ProvidedObject();
     }
}
