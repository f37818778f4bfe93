/*
 * Reports a failure to instantiate a mediation adapter, always passing code 3 and a fixed message.
 */
package unnamed;

public final class MediationInstantiationException extends MediationException {
    public MediationInstantiationException(String message) {
        super(3, "Unable to instantiate mediation adapter class.");
    }
}
