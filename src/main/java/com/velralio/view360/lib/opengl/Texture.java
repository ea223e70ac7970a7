package com.velralio.view360.lib.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Texture object
 */
public class Texture {

    /**
     * Stores the externally re-rendered texture, such as a texture for SurfaceTexture.
     */
    public static final int TEXTURE_EXTERNAL_OES = 0x8D65;
    private final int textureType;
    private int textureId;
    private int textureUnit;

    /**
     * Constructor
     *
     * @param bmp        Texture
     * @param textureUnit Texture unit (GL_TEXTUREn)
     */
    public Texture(final Bitmap bmp, final int textureUnit) {
        // With linear filters no mipmap chain is needed for the texture to be complete.
        // Clamp-to-edge is also the wrap mode GLES 2.0 allows for non-power-of-two sizes.
        this(bmp, GLES20.GL_TEXTURE_2D, textureUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Constructor
     *
     * @param bmp               Texture
     * @param textureType       Texture type
     * @param textureUnit        Texture unit
     * @param minificationFilter  Minification filter
     * @param magnificationFilter Magnification filter
     * @param wrap              Wrap mode for S and T
     */
    public Texture(final Bitmap bmp, final int textureType, final int textureUnit, final int minificationFilter, final int magnificationFilter, final int wrap) {

        // Clears old errors so that logError reports only failures from these calls.
        GLResult.cleanErrors();
        final int[] textureIds = new int[1];

        // Get texture ID
        GLES20.glGenTextures(1, textureIds, 0);
        GLResult.logError("glGenTexture", 1);

        // Bind texture
        GLES20.glBindTexture(textureType, textureIds[0]);

        // The parameters apply to the texture just bound, on whichever unit is active. This
        // constructor never calls glActiveTexture.
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, minificationFilter);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, magnificationFilter);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_T, wrap);

        // Save texture data
        if (bmp != null && !bmp.isRecycled()) {
            // A null or recycled bitmap leaves the name without image storage. This is how the
            // external-texture constructor creates an ID for SurfaceTexture.
            GLUtils.texImage2D(textureType, 0, bmp, 0);
            GLResult.logError("texImage2D", textureType, textureIds[0], bmp);
        }

        this.textureType = textureType;
        this.textureId = textureIds[0];
        this.textureUnit = textureUnit;

    }

    /**
     * It is possible to generate a texture ID for external rendering.
     * This texture can not be initialized with {@code Bitmap}.
     *
     * @see android.graphics.SurfaceTexture
     * @see android.opengl.GLES11Ext#GL_TEXTURE_EXTERNAL_OES
     * @see Texture#TEXTURE_EXTERNAL_OES
     */
    public Texture(final int textureType, final int textureUnit) {
        this(null, textureType, textureUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Enable this texture.
     */
    public void active() {

        // Select and activate texture
        GLES20.glActiveTexture(textureUnit);
        // The unit must be selected first, because the bind applies to the active unit.
        GLES20.glBindTexture(textureType, textureId);

    }

    /**
     * Free the textures associated with this object.
     */
    public void release() {
        // Must run with the GL context that created the texture current.
        final int[] texId = {textureId};
        GLES20.glDeleteTextures(1, texId, 0);
    }

    /**
     * Get program index of sampler.
     *
     * @return Sampler program index
     */
    public int getSamplerId() {
        // Switch to 0-based texture number
        return textureUnit - GLES20.GL_TEXTURE0;
    }

    /**
     * Get the texture unit associated with this object.
     */
    public int getTextureUnit() {
        return textureUnit;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Creates a SurfaceTexture object using the texture saved in this object.
     */
    public SurfaceTexture newSurfaceTexture() {
        // The ID should come from a texture built with TEXTURE_EXTERNAL_OES, which uses the
        // two-argument constructor.
        return new SurfaceTexture(textureId);
    }

}
