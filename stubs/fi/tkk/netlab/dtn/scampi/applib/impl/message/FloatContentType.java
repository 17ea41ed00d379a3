/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): a float (64 bits) content item.
 */
package fi.tkk.netlab.dtn.scampi.applib.impl.message;

/**
 * A content item holding a float (64 bits).
 */
public final class FloatContentType extends ContentType {
    private static final long serialVersionUID = 1L;

    public final double value;

    public FloatContentType(final String name, final double value) {
        super(name);
        this.value = value;
    }
}
