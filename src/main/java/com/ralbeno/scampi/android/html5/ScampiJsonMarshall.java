package com.ralbeno.scampi.android.html5;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fi.tkk.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.BinaryContentType;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.ContentType;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.FloatContentType;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.IntegerContentType;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.UTF8ContentType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The rules for JSON to SCAMPI message conversions. This defines the format
 * used between the HTML5 JavaScript part and the Java part.
 * 
 * ScampiJsonMessage.content represents the JSON content that will be converted
 * to content of a SCAMPIMessage. The content structure is a single JSON object
 * (every key-value pair is a message key-value pair). Key is the String key. If
 * the value is a String or Number then a String or Float (64 bits) message
 * key-value pair will be created, respectively. Keys listed in the
 * fileProperties setting hold a path to a file that is added as binary
 * content.
 * 
 * ScampiJsonMessage.settings represents the JSON content that will be
 * converted to settings of a SCAMPIMessage. See the field constants for the
 * used keys.
 */
public final class ScampiJsonMarshall {
    private final static String TAG = ScampiJsonMarshall.class.getSimpleName();

    public static final String FIELD_APP_TAG = "appTag";
    public static final String FIELD_LIFETIME = "lifetime";
    public static final String FIELD_PERSISTENT = "persistent";
    /**
     * JSON setting to track keys that point to file content.
     */
    public static final String JSON_SETTINGS_FILES = "fileProperties";

    private static final JsonParser JSON_PARSER = new JsonParser();
    private static final Gson GSON = new Gson();

    /**
     * A JSON representation of a SCAMPI message that is usable in JavaScript. This
     * contains the message as JSON and the message metadata as JSON.
     */
    public static final class ScampiJsonMessage {
        public final JsonObject content;
        public final JsonObject settings;

        public ScampiJsonMessage(final JsonObject content,
                final JsonObject settings) {
            this.content = content;
            this.settings = settings;
        }
    }

    /**
     * If there are file parts then their backing files will be placed in
     * fileDirectory.
     */
    public static ScampiJsonMessage messageToJson(final SCAMPIMessage message,
            final File fileDirectory) {
        final JsonObject contentJson = new JsonObject();
        final JsonObject settingsJson = new JsonObject();

        addMessageSettingsToJson(settingsJson, message);

        final JsonArray fileProperties = new JsonArray();
        // The array is attached empty and filled by reference below. With no binary parts it stays
        // an empty array rather than being absent.
        settingsJson.add(JSON_SETTINGS_FILES, fileProperties);
        addMessageContentToJson(contentJson, fileProperties, message,
                fileDirectory);

        return new ScampiJsonMessage(contentJson, settingsJson);
    }

    /**
     * Convert a JSON representation of a SCAMPI message to an actual message.
     */
    public static SCAMPIMessage jsonToMessage(final String contentJson,
            final String settingsJson) {
        // Malformed text throws JsonParseException. Valid JSON that is not an object, such as [1],
        // fails this cast with ClassCastException. publish() catches both.
        final JsonObject contentObj = (JsonObject) JSON_PARSER
                .parse(contentJson);
        final JsonObject settingsObj = (JsonObject) JSON_PARSER
                .parse(settingsJson);

        final SCAMPIMessage message = getScampiMessageInstance(settingsObj);
        // Must run before addContentToMessage, because it removes the file properties from
        // contentObj. Otherwise their paths would also be added as string items. contentObj is
        // modified.
        addFileContentToMessage(message, contentObj, settingsObj);
        addContentToMessage(message, contentObj);
        return message;
    }

    private static void addMessageSettingsToJson(final JsonObject json,
            final SCAMPIMessage message) {
        assert message != null : "message cannot be null";

        final long lifetime = message.getLifetime();
        final String appTag = message.getAppTag();
        final boolean persistent = message.isPersistent();

        json.addProperty(FIELD_LIFETIME, lifetime);
        json.addProperty(FIELD_APP_TAG, appTag);
        json.addProperty(FIELD_PERSISTENT, persistent);
    }

    /**
     * Content items with binary files (=blobs) are saved as an absolute
     * filesystem path (String). The binary is moved to a backing file. The
     * names of these content items are added to the fileProperties array.
     */
    private static void addMessageContentToJson(final JsonObject contentJson,
            final JsonArray fileProperties, final SCAMPIMessage message,
            final File backingDirectory) {
        assert message != null : "message cannot be null";

        final Collection<ContentType> content = message.getContent();
        for (final ContentType item : content) {
            if (item instanceof UTF8ContentType) {
                final UTF8ContentType stringItem = (UTF8ContentType) item;
                contentJson.addProperty(stringItem.name, stringItem.string);
            } else if (item instanceof IntegerContentType) {
                final IntegerContentType integerType = (IntegerContentType) item;
                // Integers become JSON numbers, and jsonToMessage turns every number into a float,
                // so an integer item 5 comes back as 5.0.
                contentJson.addProperty(integerType.name, integerType.value);
            } else if (item instanceof FloatContentType) {
                final FloatContentType floatType = (FloatContentType) item;
                contentJson.addProperty(floatType.name, floatType.value);
            } else if (item instanceof BinaryContentType) {
                try {
                    /*
                     * The backing filename has the format "appTag-partName".
                     * An existing file with that name is deleted; if that
                     * fails, a counter is appended to the name and tried
                     * incrementally up to a limit.
                     */
                    final File backingFile = getBackingFile(backingDirectory,
                            message.getAppTag() + "-" + item.name);
                    // Moves the binary out of the message into the backing file. The name joins
                    // appTag and part name: appTag "chat" with part "img" gives chat-img, and a
                    // null appTag gives null-img.
                    message.moveBinary(item.name, backingFile);
                    contentJson.addProperty(item.name,
                            backingFile.getAbsolutePath());
                    // Listed only after a successful move, so a failed item appears in neither
                    // content nor fileProperties.
                    fileProperties.add(new JsonPrimitive(item.name));
                } catch (final IOException e) {
                    Log.d(TAG, "Failed to add file item '" + item.name + "' ("
                            + e.getMessage() + ").");
                }
            } else {
                // Other content types are left out of the JSON.
                Log.d(TAG, "Unknown content type for key '" + item.name + "'.");
            }
        }
    }

    private static void addContentToMessage(final SCAMPIMessage message,
            final JsonObject json) {
        assert message != null : "message cannot be null";
        assert json != null : "json cannot be null";

        final Set<Map.Entry<String, JsonElement>> members = json.entrySet();
        for (final Map.Entry<String, JsonElement> member : members) {
            final String key = member.getKey();
            final JsonElement value = member.getValue();

            // Arrays, objects and JSON null are skipped. Booleans pass this test and are skipped
            // below.
            if (!value.isJsonPrimitive()) {
                Log.d(TAG, "Non-primitive value in JSON for key '" + key
                        + "'. Ignoring");
            } else {
                final JsonPrimitive primitive = value.getAsJsonPrimitive();

                if (primitive.isNumber()) {
                    // Every number is stored as a 64-bit float: 3 becomes 3.0, and integers beyond
                    // 2^53 lose precision.
                    message.putFloat(key, primitive.getAsDouble());
                } else if (primitive.isString()) {
                    message.putString(key, primitive.getAsString());
                } else {
                    Log.d(TAG, "Unsupported JSON type for key '" + key
                            + "'. Ignoring.");
                }
            }
        }
    }

    private static void addFileContentToMessage(final SCAMPIMessage message,
            final JsonObject contentJson, final JsonObject settingsJson) {
        assert settingsJson != null : "settingsJson cannot be null";

        // Without fileProperties every content property is treated as a plain value.
        if (!settingsJson.has(JSON_SETTINGS_FILES)) return;

        final JsonElement filesElement = settingsJson.get(JSON_SETTINGS_FILES);
        if (!filesElement.isJsonArray()) {
            Log.d(TAG, JSON_SETTINGS_FILES + " property is not an array. "
                    + "Cannot add file content items.");
            return;
        }

        /*
         * Add each listed content property as binary content from an existing
         * file, and remove the property from the content so it is not added
         * again as a string.
         */
        final JsonArray files = settingsJson.getAsJsonArray(JSON_SETTINGS_FILES);
        for (final JsonElement fileElement : files) {
            String filePropertyName = null;
            try {
                // A number element also yields a string here (5 gives "5"). Objects and null throw
                // and are skipped.
                filePropertyName = fileElement.getAsString();
            } catch (final Exception e) {
                Log.d(TAG, JSON_SETTINGS_FILES + " contained a non-string "
                        + "value");
                continue;
            }

            // A listed name missing from content is only logged, and the loop goes on.
            if (!contentJson.has(filePropertyName)) {
                Log.d(TAG, "No content property '" + filePropertyName
                        + "' found.");
            } else {
                // The finally block removes the property on every outcome, so a bad path is
                // dropped instead of being sent as a string.
                try {
                    final JsonElement contentProperty = contentJson
                            .get(filePropertyName);

                    final String filePath = contentProperty.getAsString();
                    final File file = new File(filePath);
                    // isFile() is false for directories and missing paths; both are skipped.
                    if (file.isFile()) {
                        message.putBinary(filePropertyName, file);
                    } else {
                        Log.d(TAG, "'" + filePropertyName + "' did not "
                                + "point to an existing " + "file (" + filePath + ")");
                    }
                } catch (final Exception e) {
                    Log.d(TAG, "Failed to add a file part '" + filePropertyName
                            + "' (" + e.getMessage() + ")");
                } finally {
                    // Clean up the file property
                    contentJson.remove(filePropertyName);
                }
            }

        }
    }

    private static SCAMPIMessage getScampiMessageInstance(
            final JsonObject json) {
        assert json != null : "json cannot be null";

        final SCAMPIMessage.Builder builder = SCAMPIMessage.builder();

        // Each absent or invalid setting is skipped on its own, leaving the builder's default for
        // that field.
        setLifetime(builder, json);
        setAppTag(builder, json);
        setPersistence(builder, json);

        return builder.build();
    }

    private static void setLifetime(final SCAMPIMessage.Builder builder,
            final JsonObject json) {
        final JsonElement element = json.get(FIELD_LIFETIME);
        if (element != null) {
            try {
                // getAsLong accepts numeric strings and truncates fractions: "60" gives 60, and
                // 1.9 gives 1.
                final long lifetime = element.getAsLong();
                builder.lifetime(lifetime);
            } catch (final Exception e) {
                // Ignore the lifetime field if it has an invalid value
                Log.d(TAG, "Invalid lifetime value");
            }
        }
    }

    private static void setAppTag(final SCAMPIMessage.Builder builder,
            final JsonObject json) {
        final JsonElement element = json.get(FIELD_APP_TAG);
        if (element != null) {
            try {
                // Numbers are accepted as text: 7 gives "7".
                final String appTag = element.getAsString();
                builder.appTag(appTag);
            } catch (final Exception e) {
                // Ignore the AppTag field if it has an invalid value
                Log.d(TAG, "Invalid AppTag value");
            }
        }
    }

    private static void setPersistence(final SCAMPIMessage.Builder builder,
            final JsonObject json) {
        final JsonElement element = json.get(FIELD_PERSISTENT);
        if (element != null) {
            try {
                // Strings go through Boolean.parseBoolean, so "true" in any case gives true.
                // Anything else, such as "yes" or 1, gives false without an error.
                final boolean persistent = element.getAsBoolean();
                builder.persistent(persistent);
            } catch (final Exception e) {
                // Ignore the persistence field if it has an invalid value
                Log.d(TAG, "Invalid persistence value");
            }
        }
    }

    /**
     * Get a unique backing file for message file content items.
     */
    private static File getBackingFile(final File directory,
            final String name)
            throws IOException {
        // The candidates are name, then name-0 up to name-20: 22 in all.
        File toTry = fileInDirectory(directory, name);
        int counter = 0;
        final int limit = 20;
        // An existing regular file is deleted and its name reused. A directory or an undeletable
        // file moves on to the next suffix.
        while (counter <= limit && toTry.exists()) {
            if (toTry.isFile()) {
                if (!toTry.delete()) {
                    toTry = fileInDirectory(directory, name + "-" + counter);
                    counter++;
                }
            } else {
                toTry = fileInDirectory(directory, name + "-" + counter);
                counter++;
            }
        }

        // Reached when every candidate exists; the caller then drops the item.
        if (toTry.exists()) {
            throw new IOException("Failed to get a backing file");
        }

        return toTry;
    }

    /**
     * Resolve a file name within the directory, rejecting names that would
     * resolve to a location outside of it.
     */
    private static File fileInDirectory(final File directory, final String name)
            throws IOException {
        final File file = new File(directory, name);
        // A null directory resolves against the working directory.
        final String base = (directory == null ? new File("") : directory)
                .getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/files2 from matching the base
        // /data/files.
        final String prefix = base.endsWith(File.separator) ? base
                : base + File.separator;
        // Canonical paths resolve .. and symbolic links. With base /data/files, the name ../x
        // resolves to /data/x and is rejected.
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Backing file name resolves outside of "
                    + "the storage directory");
        }
        return file;
    }
}
