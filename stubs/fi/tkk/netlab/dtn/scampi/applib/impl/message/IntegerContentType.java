/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): an integer (64 bits) content item.
 */
package fi.tkk.netlab.dtn.scampi.applib.impl.message;

/**
 * A content item holding an integer (64 bits).
 */
public final class IntegerContentType extends ContentType {
    private static final long serialVersionUID = 1L;

    public final long value;

    public IntegerContentType(final String name, final long value) {
        super(name);
        this.value = value;
    }
}
