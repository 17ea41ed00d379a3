/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): a named content item of a message.
 */
package fi.tkk.netlab.dtn.scampi.applib.impl.message;

import java.io.Serializable;

/**
 * A named content item of a SCAMPI message.
 */
public abstract class ContentType implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String name;

    protected ContentType(final String name) {
        this.name = name;
    }
}
