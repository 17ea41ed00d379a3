/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): a binary content item.
 */
package fi.tkk.netlab.dtn.scampi.applib.impl.message;

/**
 * A content item holding binary data.
 */
public final class BinaryContentType extends ContentType {
    private static final long serialVersionUID = 1L;

    public final byte[] data;

    public BinaryContentType(final String name, final byte[] data) {
        super(name);
        this.data = data;
    }
}
