/*
 * Checks ScampiJsonMarshall's conversions in both directions: jsonToMessage from a content text
 * and a settings text, and messageToJson, which writes binary items into a storage folder. The
 * tests cover which JSON values and settings are kept, how fileProperties turn paths into binary
 * items, and how received binaries are named and placed on disk.
 */
package com.ralbeno.scampi.android.html5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import fi.tkk.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.tkk.netlab.dtn.scampi.applib.impl.message.ContentType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the JSON to SCAMPI message conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class ScampiJsonMarshallTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ignoresInvalidSettingsAndUnsupportedContent() {
        // Object, array and boolean values have no content item, while the string and the number
        // do; each setting has the wrong JSON type ("soon", {}, []).
        final SCAMPIMessage message = ScampiJsonMarshall.jsonToMessage(
                "{\"object\":{\"a\":1},\"array\":[1],\"flag\":true,"
                        + "\"text\":\"x\",\"number\":2}",
                "{\"lifetime\":\"soon\",\"appTag\":{},\"persistent\":[]}");
        final SCAMPIMessage defaults = SCAMPIMessage.builder().build();
        // Settings of the wrong type fall back to the builder's defaults.
        assertEquals(defaults.getLifetime(), message.getLifetime());
        assertEquals(defaults.getAppTag(), message.getAppTag());
        assertEquals(defaults.isPersistent(), message.isPersistent());
        // The kept items stay in their JSON order.
        assertEquals("[text, number]", names(message).toString());
    }

    @Test
    public void skipsFilePropertiesThatNameNoFile() throws Exception {
        final String path = folder.newFile().getAbsolutePath();
        // fileProperties given as a string instead of an array is ignored, so the path stays a
        // string item.
        final SCAMPIMessage notArray = ScampiJsonMarshall.jsonToMessage(
                "{\"file\":\"" + path + "\"}", "{\"fileProperties\":\"file\"}");
        assertEquals("UTF8ContentType", notArray.getContent().iterator()
                .next().getClass().getSimpleName());

        // The entries are a non-string ({}), a path that does not exist (the "-none" suffix) and a
        // directory.
        final SCAMPIMessage message = ScampiJsonMarshall.jsonToMessage(
                "{\"missing\":\"" + path + "-none\",\"folder\":\""
                        + folder.getRoot().getAbsolutePath() + "\"}",
                "{\"fileProperties\":[{},\"missing\",\"folder\"]}");
        // Items whose file can't be read are dropped entirely, not kept as strings.
        assertTrue(message.getContent().isEmpty());
    }

    @Test
    public void savesBinaryPartsInTheStorageFolder() throws Exception {
        final File storage = folder.newFolder("storage");
        final File source = folder.newFile("source");
        Files.write(source.toPath(), new byte[] { 7 });
        // An existing two-byte file at the name the "file" item will get.
        final File existing = new File(storage, "tag-file");
        Files.write(existing.toPath(), new byte[] { 1, 1 });
        // A directory at the name the "folder" item will get.
        assertTrue(new File(storage, "tag-folder").mkdir());

        final SCAMPIMessage message = SCAMPIMessage.builder().appTag("tag")
                .build();
        message.putInteger("count", 5);
        message.putBinary("file", source);
        message.putBinary("folder", source);
        // A name with "/../" parts that would resolve outside the storage folder.
        message.putBinary("/../../outside", source);
        final ScampiJsonMarshall.ScampiJsonMessage json = ScampiJsonMarshall
                .messageToJson(message, storage);

        final JsonObject content = json.content;
        assertEquals(5, content.get("count").getAsLong());
        // The existing file's path is reused, and the check below shows its content replaced by
        // the single source byte.
        assertEquals(existing.getAbsolutePath(),
                content.get("file").getAsString());
        assertEquals(1, Files.readAllBytes(existing.toPath()).length);
        // When the name is taken by a directory, a "-0" suffix gives a free file name.
        assertEquals(new File(storage, "tag-folder-0").getAbsolutePath(),
                content.get("folder").getAsString());
        // The escaping name is neither written nor listed in the content.
        assertFalse(content.has("/../../outside"));
        assertFalse(new File(folder.getRoot(), "outside").exists());
        // The settings list the written binary items in the order they were put.
        assertEquals("[\"file\",\"folder\"]",
                json.settings.get("fileProperties").toString());
    }

    private static List<String> names(final SCAMPIMessage message) {
        final List<String> names = new ArrayList<String>();
        for (final ContentType item : message.getContent()) {
            names.add(item.name);
        }
        return names;
    }
}
