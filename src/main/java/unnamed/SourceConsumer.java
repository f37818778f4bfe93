/*
 * An ItemConsumer that calls onSource on each listener with the stored entry's source, cast to
 * AdSource, and its label.
 */
package unnamed;

public final class SourceConsumer implements ItemConsumer {
    public final SourceEntry source;

    @Override
    public final void accept(Object obj) {
        SourceEntry entry = this.source;
        ((SourceListener) obj).onSource((AdSource) entry.getSource(), entry.getLabel());
    }

    public SourceConsumer(SourceEntry source) {
        this.source = source;
    }
}
