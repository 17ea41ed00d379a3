/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): a message with settings and named content items.
 */
package fi.tkk.netlab.dtn.scampi.applib;

import fi.tkk.netlab.dtn.scampi.applib.impl.message.BinaryContentType;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.ContentType;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.FloatContentType;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.IntegerContentType;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.UTF8ContentType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SCAMPI message: settings (lifetime, application tag, persistence) and
 * content items in the order they were put. Putting an item under an
 * existing name replaces it.
 */
public final class SCAMPIMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long lifetime;
    private final String appTag;
    private final boolean persistent;
    private final Map<String, ContentType> content = new LinkedHashMap<String, ContentType>();

    private SCAMPIMessage(final Builder builder) {
        this.lifetime = builder.lifetime;
        this.appTag = builder.appTag;
        this.persistent = builder.persistent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private long lifetime;
        private String appTag = "";
        private boolean persistent;

        public Builder lifetime(final long lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder appTag(final String appTag) {
            this.appTag = appTag;
            return this;
        }

        public Builder persistent(final boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public SCAMPIMessage build() {
            return new SCAMPIMessage(this);
        }
    }

    public long getLifetime() {
        return lifetime;
    }

    public String getAppTag() {
        return appTag;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public Collection<ContentType> getContent() {
        return content.values();
    }

    public void putString(final String name, final String value) {
        content.put(name, new UTF8ContentType(name, value));
    }

    public void putFloat(final String name, final double value) {
        content.put(name, new FloatContentType(name, value));
    }

    public void putInteger(final String name, final long value) {
        content.put(name, new IntegerContentType(name, value));
    }

    /**
     * Adds the bytes of the file as a binary content item.
     */
    public void putBinary(final String name, final File file)
            throws IOException {
        content.put(name,
                new BinaryContentType(name, Files.readAllBytes(file.toPath())));
    }

    /**
     * Writes the named binary content item into the file.
     */
    public void moveBinary(final String name, final File file)
            throws IOException {
        final ContentType item = content.get(name);
        if (!(item instanceof BinaryContentType)) {
            throw new IOException("No binary content item '" + name + "'");
        }
        Files.write(file.toPath(), ((BinaryContentType) item).data);
    }
}
