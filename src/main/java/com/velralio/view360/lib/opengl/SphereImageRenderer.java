package com.velralio.view360.lib.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.velralio.view360.lib.entity.Xmp;
import com.velralio.view360.lib.util.XMPUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base renderer for 2:1 sphere images. It picks single- or multi-texture mode from the GL limits,
 * checks each file's shape and XMP angles, and builds downscaled bitmaps for upload.
 */
public abstract class SphereImageRenderer implements GLSurfaceView.Renderer {

    protected static final int THETA_S_MAX_RESOLUTION = 5376;

    protected static final int BORDER_WIDTH_SIZE_MULTI_TEXTURE = 4096;
    protected static final int BORDER_WIDTH_SIZE_SINGLE_TEXTURE = 2048;

    private static final int RESIZE_RATE = 2;

    protected onCreateListener onCreateListener;


    public interface onCreateListener {
        void onCreate(boolean isMultiTexture);
    }

    /** Texture width */
    protected int viewOriginalWidth;
    /** Current texture file */
    protected File currentTextureFile;

    /** Elevation (pitch) angle **/
    protected double viewElevationAngle = 0.0;
    /** Horizontal (roll) angle **/
    protected double viewHorizontalAngle = 0.0;

    /** True: texture change */
    protected boolean isTextureChange = false;

    /** True: multi-texturing */
    protected boolean isMultiTexture = true;

    /** TRUE: Delete all textures */
    protected boolean isClearTexture = false;

    /** Maximum texture dimensions */
    protected int[] maxWidth = new int[1];

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        onSurfaceCreated();
    }

    protected void onSurfaceCreated() {

        // Get maximum texture size
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxWidth, 0);

        Log.i("THETA_LOG", "Max texture size is " + maxWidth[0]);
        // Check NPOT support
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // Multi-texture mode needs GL_MAX_TEXTURE_SIZE of at least 4096 and must pass the
        // extension test. Any other result selects single-texture mode, sized to maxWidth[0].
        if (maxWidth[0] >= BORDER_WIDTH_SIZE_MULTI_TEXTURE
                && extensions.indexOf("GL_OES_texture_npot") != -1) {
            isMultiTexture = true;
            Log.i("THETA_LOG", "MultiTexture Texture is OK!");
        } else {
            isMultiTexture = false;
            Log.i("THETA_LOG", "MultiTexture Texture is not support");
        }
    }

    /**
     * Read XMP data and check file format
     *
     * @param file Texture to be checked
     * @throws DataFormatException File format error
     */
    protected void checkSphereImage(File file) throws DataFormatException, IOException {
        if (file == null) {
            return;
        }

        //XMP
        viewElevationAngle = 0.0d;
        viewHorizontalAngle = 0.0d;
        // A failure to read XMP is not fatal. Both angles stay 0, so the image shows without pitch
        // or roll correction.
        try {
            Xmp xmp = new XMPUtil(file).getXmp();
            if (null != xmp) {
                viewElevationAngle = xmp.getPitchDegrees();
                viewHorizontalAngle = xmp.getRollDegrees();
            }

        } catch (IOException e) {
            viewElevationAngle = 0.0d;
            viewHorizontalAngle = 0.0d;
        }


        /** Bitmap option */
        BitmapFactory.Options options = new BitmapFactory.Options();
        /** Decode only the image bounds */
        options.inJustDecodeBounds = true;


        /** texture */
        String viewFilePath = file.getPath();

        //Check the read file
        if (file.canRead()) {
            //Bitmap (bounds only)
            BitmapFactory.decodeFile(viewFilePath, options);
        } else {

            // An unreadable file throws here. viewOriginalWidth and currentTextureFile keep their
            // earlier values, but the angles have already been reset to 0.
            throw new IOException();
        }

        double aspectRatio = (double)options.outWidth / (double)options.outHeight;

        // Only an exact 2:1 width to height ratio passes. For example, 5376x2688 is accepted and
        // 5376x2689 is rejected.
        if (aspectRatio != 2.0d) {

            throw new DataFormatException();
        }
        viewOriginalWidth = options.outWidth;

        currentTextureFile = file;
    }



    private Bitmap scaledDownBitmap = null;

    private Bitmap resizedBitmap = null;

    /**Decodes the image subsampled by a power of 2 until its width is within the specified "max width",
     * then scales it to half of the max width with a 2:1 ratio
     * @param fpath: path of the original texture file
     * @param original_width: width of the original image
     * @param maxWidth: the specified image maximum width
     * @return the output image bitmap
     */
    public Bitmap getResizedImage(String fpath, int original_width, int maxWidth)
    {
        int width=original_width;

        //Shrink by a power of 2 until the texture is within the max so that the decoding process is done fast
        int sampleRatio;
        // Halves the width until it fits. For example, 5376 with a max of 4096 gives 2688 and a
        // ratio of 2. A width of 5000 with a max of 2048 gives 1250 and a ratio of 4.
        // original_width must be positive, because 0 makes the division below fail.
        for (width = original_width; width > maxWidth; ){
            width/=RESIZE_RATE;
        }
        sampleRatio=original_width/width;

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize=sampleRatio;
        long freeMem=Runtime.getRuntime().freeMemory();
        Log.d("memory check", "free memory : "+freeMem);
        // Each call recycles the bitmaps from the previous call before decoding. A bitmap returned
        // earlier must not be used after the next call.
        if (scaledDownBitmap!=null) {
            scaledDownBitmap.recycle();
            scaledDownBitmap=null;
        }
        scaledDownBitmap = BitmapFactory.decodeFile(fpath,options2);

        if (resizedBitmap!=null) {
            resizedBitmap.recycle();
            resizedBitmap=null;
        }
        // The output is half of maxWidth at 2:1. For example, 5376 gives 2688x1344 and 4096 gives
        // 2048x1024.
        int tmpsize=maxWidth/RESIZE_RATE;
        resizedBitmap = Bitmap.createScaledBitmap(scaledDownBitmap, tmpsize, tmpsize/2, true);

        return resizedBitmap;
    }

    /**
     * Texture image acquisition
     *
     * @param fileName File path
     * @return Texture
     */
    protected Bitmap getTextureBitmap(String fileName, int originalWidth) {

        // The multi-texture path targets 5376 regardless of the GL limit, which gives 2688x1344.
        // createMultiTexture later splits this into two 1344-wide halves.
        if (isMultiTexture) {
            return getResizedImage(fileName,originalWidth, THETA_S_MAX_RESOLUTION);
        } else {
            return getResizedImage(fileName, originalWidth, maxWidth[0]);
        }

    }

    /**
     * Resizes the original image to max width and adjusts the height such that the ratio is 2:1
     * @param originalFile Original image file
     * @param maxWidth Output width
     * @return Scaled bitmap
     */
    public Bitmap getResizedImage(File originalFile, int maxWidth) {
        int width;

        //Get image info to create scaled bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalFile.getPath(), options);
        width = options.outWidth;
        int scaleN=1;
        // A rounded factor: 5376 over 2048 is 2.625, which rounds to 3. The result is then scaled
        // to exactly maxWidth x maxWidth/2, so it has a 2:1 shape whatever factor the decoder
        // applies.
        if (width > maxWidth)
        {
            scaleN=Math.round(width/(float)maxWidth);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleN;
        if (scaledDownBitmap!=null) {
            scaledDownBitmap.recycle();
            scaledDownBitmap=null;
        }
        scaledDownBitmap = BitmapFactory.decodeFile(originalFile.getPath(), options);

        //scaled down bitmap: create scaled bitmap
        Bitmap scaledBitmap =
                Bitmap.createScaledBitmap(scaledDownBitmap, maxWidth, maxWidth/2, true);

        return scaledBitmap;

    }

    /**
     * Change of content. Update texture.
     *
     * @param contentUrl File of the new content
     * @throws IOException File read error
     * @throws DataFormatException File has a texture format error
     */
    public void changeTexture(File contentUrl) throws IOException, DataFormatException {
        // This is set before the check, so it still names contentUrl when checkSphereImage throws.
        // isTextureChange is raised only if the check returns. A null file returns early and still
        // raises it.
        currentTextureFile = contentUrl;
        checkSphereImage(contentUrl);
        this.isTextureChange = true;
    }

    /**
     * To stop content
     */
    public void stopContent() {

        this.currentTextureFile = null;
        this.isClearTexture = true;
    }

    /**
     * Check for texture scaling
     *
     * @return true: Texture is larger than the maximum texture size
     */
    public boolean isTextureReduction() {
        // Compares against the GL limit in both texture modes.
        return viewOriginalWidth > maxWidth[0];
    }

    /**
     * Check for multi-texturing
     *
     * @return true: Multi-texture available
     */
    public boolean isMultiTexture() {
        return isMultiTexture;
    }

    /**
     * Set listener
     */
    public void setOnCreateListener(SphereImageRenderer.onCreateListener onCreateListener) {
        this.onCreateListener = onCreateListener;
    }

    /**
     * Multi-texturing
     *
     * @return Texture object array
     */
    protected Texture[] createMultiTexture(Bitmap viewTextureBitmap) {

        // The halves take width/2 each. An odd width drops the last column, and the source bitmap
        // is not recycled here.
        Texture[] textures = new Texture[2];


        /** Split into left and right halves */
        Bitmap bmpL = Bitmap.createBitmap(viewTextureBitmap, 0, 0, viewTextureBitmap.getWidth() / 2, viewTextureBitmap.getHeight());
        Bitmap bmpR = Bitmap.createBitmap(viewTextureBitmap, viewTextureBitmap.getWidth() / 2, 0, viewTextureBitmap.getWidth() / 2, viewTextureBitmap.getHeight());


        /** Create left and right textures */
        textures[0] = new Texture(bmpL, GLES20.GL_TEXTURE0);
        textures[1] = new Texture(bmpR, GLES20.GL_TEXTURE1);



        // Texture uploads the pixels in its constructor, so the halves are no longer needed after
        // this point.
        bmpL.recycle();
        bmpR.recycle();


        return textures;
    }
}
