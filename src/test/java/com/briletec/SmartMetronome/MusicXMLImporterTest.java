/*
 * Checks MusicXMLImporter against the classpath resource tiny.musicxml. A plain score and the same
 * score zipped as an .mxl must give identical rows, even when the zip arrives without an
 * extension. A cue rest added to the first measure must produce its own compound row at double
 * tempo.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;

import com.briletec.SmartMetronome.musicxml.MusicXMLImporter;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MusicXMLImporterTest {
    static byte[] resource(String name) throws Exception {
        // Resources are read from the /musicxml folder on the test classpath.
        try (InputStream in = MusicXMLImporterTest.class.getResourceAsStream("/musicxml/" + name)) {
            return in.readAllBytes();
        }
    }

    /** tiny.musicxml zipped as an .mxl, the score in a folder named by META-INF/container.xml. */
    static byte[] mxl() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><container><rootfiles>"
                    + "<rootfile full-path=\"score/tiny.musicxml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("score/tiny.musicxml"));
            zip.write(resource("tiny.musicxml"));
        }
        return bytes.toByteArray();
    }

    @Test
    public void musicXmlAndZippedMxlGiveTheSameRows() throws Exception {
        String rows = "1\t4/4\t2\t120\t\n3\t3/4\t1\t120\t\n";
        // The plain file is given its real extension.
        assertEquals(rows, new MusicXMLImporter().convertFileData(resource("tiny.musicxml"), "musicxml").programText);
        // The zip is recognised by its content even without the .mxl extension.
        assertEquals(rows, new MusicXMLImporter().convertFileData(mxl(), "").programText);
    }

    @Test
    public void aCueOfTwelveQuartersGetsARowOfTwentyFourEighths() throws Exception {
        // Appends, after the first measure's closing rest, a backup of 4 and then a cue rest of
        // 12. If the target text were absent, replace would leave the score unchanged and the
        // expected rows below would not match.
        String score = new String(resource("tiny.musicxml"), StandardCharsets.UTF_8).replace(
                "<note><rest/><duration>4</duration></note>\n    </measure>",
                "<note><rest/><duration>4</duration></note><backup><duration>4</duration></backup>"
                        + "<note><cue/><rest/><duration>12</duration></note>\n    </measure>");
        // The cue's twelve quarters come out as 12/8+12/8 at tempo 240, between a 4/4 row and the
        // rest of the score.
        assertEquals("1\t4/4\t1\t120\t\n1\t12/8+12/8\t1\t240\t\n2\t4/4\t1\t120\t\n3\t3/4\t1\t120\t\n",
                new MusicXMLImporter().convertFileData(score.getBytes(StandardCharsets.UTF_8), "musicxml").programText);
    }
}
