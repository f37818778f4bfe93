/*
 * Validator that accepts only the integers 0 through 4 and rejects every other value.
 */
package unnamed;

final class ValidEnumPredicate implements IntValidator {
    static final IntValidator INSTANCE = new ValidEnumPredicate();

    private ValidEnumPredicate() {}

    @Override
    public final boolean isValid(int number) {
        return number == 0 || number == 1 || number == 2 || number == 3 || number == 4;
    }
}
