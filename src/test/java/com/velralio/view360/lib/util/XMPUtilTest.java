/*
 * Tests that XMPUtil writes XMP into a JPEG and reads back the same values, returns null for a
 * JPEG with no XMP, and refuses a non-JPEG file as soon as it is constructed; one test checks the
 * XML that XMPGPanoSirializer produces. The Robolectric runner lets BitmapFactory decode the
 * written file, and each test works in its own temporary folder.
 */
package com.velralio.view360.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;

import com.velralio.view360.lib.entity.Xmp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XMPUtilTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void writtenXmpReadsBackEqualAndTheImageStillDecodes() throws IOException {
        File file = JpegFiles.jpeg(dir.getRoot(), "pano.jpg", 64, 32);
        Xmp xmp = new Xmp();
        xmp.setUsePanoramaViewer(true);
        xmp.setPitchDegrees(12.5);
        xmp.setRollDegrees(-3.25);
        xmp.setInitialHeadingDegrees(90.0);
        xmp.setFullWidthPixcels(64);
        xmp.setFullHeightPixcels(32);
        xmp.setImageWidthPixcels(64);
        // Heading and projection are left unset, so the read-back can show that an unset heading
        // stays null and the projection falls back to equirectangular.
        xmp.setCroppedAreaTopPixels(1);

        // Taken before the write so the file's growth can be measured.
        long length = file.length();
        new XMPUtil(file).writeXMP(file, xmp);
        // The file gains just the XMP segment: its marker, its length and 4096 bytes.
        assertEquals(length + 4100, file.length());
        // A new XMPUtil parses the rewritten file from disk rather than reusing the writer.
        Xmp read = new XMPUtil(file).getXmp();

        assertEquals(Xmp.ProjectionType.EQUIRECTANGULAR, read.getProjectionType());
        assertTrue(read.getUsePanoramaViewer());
        assertEquals(12.5, read.getPitchDegrees(), 0);
        assertEquals(-3.25, read.getRollDegrees(), 0);
        assertEquals(90.0, read.getInitialHeadingDegrees(), 0);
        assertNull(read.getHeadingDegrees());
        assertEquals(64, read.getFullWidthPixcels());
        assertEquals(32, read.getFullHeightPixcels());
        assertEquals(64, read.getImageWidthPixcels());
        assertEquals(1, read.getCroppedAreaTopPixels());

        // With inJustDecodeBounds only the header is parsed, which shows the inserted segment left
        // the JPEG readable at its 64 by 32 size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals(64, bounds.outWidth);
        assertEquals(32, bounds.outHeight);
    }

    @Test
    public void aJpegWithoutXmpGivesNoXmp() throws IOException {
        // A missing XMP segment gives null, not an exception.
        assertNull(new XMPUtil(JpegFiles.jpeg(dir.getRoot(), "plain.jpg", 64, 32)).getXmp());
    }

    @Test
    public void aFileThatIsNotAJpegIsRefused() throws IOException {
        File text = dir.newFile("note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes(StandardCharsets.US_ASCII));
        }
        try {
            // The constructor itself must throw; fail() runs only if it returns.
            new XMPUtil(text);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void serializedXmlLeavesOutAbsentFieldsAndDefaultsTheProjection() {
        Xmp xmp = new Xmp();
        xmp.setInitialFOVDegrees(75.0);
        String xml = new String(new XMPGPanoSirializer().sirialize(xmp), StandardCharsets.UTF_8);

        assertTrue(xml.contains("<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"));
        assertTrue(xml.contains("<GPano:InitialHorizontalFOVDegrees>75.0</GPano:InitialHorizontalFOVDegrees>"));
        // PosePitchDegrees is still written, as 0.0, while the unset heading and initial view
        // pitch are left out.
        assertTrue(xml.contains("<GPano:PosePitchDegrees>0.0</GPano:PosePitchDegrees>"));
        assertFalse(xml.contains("PoseHeadingDegrees"));
        assertFalse(xml.contains("InitialViewPitchDegrees"));
        // The XMP packet is written without an XML declaration.
        assertFalse(xml.contains("<?xml"));
    }
}
