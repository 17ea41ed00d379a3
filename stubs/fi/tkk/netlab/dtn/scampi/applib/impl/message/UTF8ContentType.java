/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): a string content item.
 */
package fi.tkk.netlab.dtn.scampi.applib.impl.message;

/**
 * A content item holding a string.
 */
public final class UTF8ContentType extends ContentType {
    private static final long serialVersionUID = 1L;

    public final String string;

    public UTF8ContentType(final String name, final String string) {
        super(name);
        this.string = string;
    }
}
