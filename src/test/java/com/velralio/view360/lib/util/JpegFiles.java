/*
 * Writes small RGB JPEGs with ImageIO, and optionally adds a GPano pose through XMPUtil.
 */
package com.velralio.view360.lib.util;

import com.velralio.view360.lib.entity.Xmp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Makes JPEG files for the tests. */
public class JpegFiles {

    public static File jpeg(File dir, String name, int width, int height) throws IOException {
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One red pixel at the corner; the rest stays black.
        image.setRGB(0, 0, 0xff0000);
        // ImageIO.write returns false when no writer for the format exists, which would otherwise
        // leave no file.
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
        return file;
    }

    /** A JPEG whose GPano pose has that pitch and roll. */
    public static File jpegWithPose(File dir, String name, int width, int height, double pitch, double roll)
            throws IOException {
        File file = jpeg(dir, name, width, height);
        Xmp xmp = new Xmp();
        xmp.setPitchDegrees(pitch);
        xmp.setRollDegrees(roll);
        // Reads and rewrites the same file, so the JPEG must exist first; pitch and roll are the
        // only pose values set.
        new XMPUtil(file).writeXMP(file, xmp);
        return file;
    }
}
