/*
 * Builds a single-texture sphere from the interleaved vertex data of FullScreenPreviewSphereModel
 * and draws it from the camera of a SightPosition. The constructor unpacks positions and UVs,
 * uploads the indices, stores the tilt, creates the texture on unit 0 and links the shader.
 * setCameraAndAngle then supplies the sight, and each doDraw rebuilds the projection and model
 * matrices from the sight and the tilt before it draws the triangles. setTiltAngle only stores the
 * angles, so a change shows on the next draw.
 */
package com.velralio.view360.lib.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velralio.view360.lib.opengl.OpenGLException;
import com.velralio.view360.lib.opengl.ShaderCode;
import com.velralio.view360.lib.opengl.ShaderProgram;
import com.velralio.view360.lib.opengl.SightPosition;
import com.velralio.view360.lib.opengl.VertexBufferObject;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * 
 * 1枚のテクスチャを貼る球体モデルです。<br>
 * 
 * OpenGLES描画を行います。<br>
 */
public class SphereModel extends BaseModel {

    /** 1頂点あたりのfloat数 (x, y, z, u, v) */
    private static final int SPHERE_VERTEX_FLOATS = VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE;

    /**
     * Holds the index list of FullScreenPreviewSphereModel, so this sphere draws the same
     * triangles over the unpacked vertices.
     */
    private final VertexBufferObject sphereIndices;

    /**
     * setCameraAndAngle must run before the first draw.
     */
    private SightPosition sightPosition;
    /** Degrees, as for MultiTextureModel */
    private double elevationAngle = 0;
    private double horizontalAngle = 0;

    public SphereModel(Bitmap bmp, double elevationAngle, double horizontalAngle) throws IOException, OpenGLException {
        // The sphere of FullScreenPreviewSphereModel, split into the position and UV arrays that
        // BaseModel.prepare hands to the shader.
        float[] sphere = FullScreenPreviewSphereModel.sphereVertices();
        // Each vertex has five floats, so an array of 50 floats gives 10 vertices, which split
        // into 30 position floats and 20 UV floats.
        int vertexCount = sphere.length / SPHERE_VERTEX_FLOATS;
        this.vertexBuffer = newFloatBuffer(vertexCount * VERTEX_PARAM_SIZE);
        this.uvBuffer = newFloatBuffer(vertexCount * TEXTURE_PARAM_SIZE);
        // Each step copies floats i..i+2 into the positions and i+3..i+4 into the UVs, so vertex k
        // keeps index k in both buffers, which the indices rely on.
        for (int i = 0; i < sphere.length; i += SPHERE_VERTEX_FLOATS) {
            this.vertexBuffer.put(sphere, i, VERTEX_PARAM_SIZE);
            this.uvBuffer.put(sphere, i + VERTEX_PARAM_SIZE, TEXTURE_PARAM_SIZE);
        }
        // Rewinds both buffers after filling them; a reader that starts at the current position of
        // a buffer left at its end would see no data.
        this.vertexBuffer.position(0);
        this.uvBuffer.position(0);
        this.sphereIndices = VertexBufferObject.newUnsignedElementArray(FullScreenPreviewSphereModel.sphereIndices());

        // Only stores the angles; doDraw applies them.
        setTiltAngle(elevationAngle, horizontalAngle);
        this.texture = createTexture(bmp, GLES20.GL_TEXTURE0);

        shader = new ShaderProgram(ShaderCode.SPHEREVIEW_VSH, ShaderCode.SPHEREVIEW_FSH);
        shader.enableAttribHandle(THETAX_POSITION);
        shader.enableAttribHandle(THETAX_UV);
        shader.enableUniformHandle(MODEL_MATRIX);
        shader.enableUniformHandle(PROJECTION_MATRIX);
        shader.enableUniformHandle(TEXTURE);
        shader.enableUniformHandle(FLIP_VERTICAL);
    }

    private static FloatBuffer newFloatBuffer(int length) {
        return VertexBufferObject.allocate(length, Float.SIZE).asFloatBuffer();
    }

    /**
     * OpenGLESのカメラ設定(SightPosition)による座標変換に対応する制御クラスを設定します。<br>
     * 
     * @param sightPosition OpenGLESのカメラ設定
     */
    public void setCameraAndAngle(SightPosition sightPosition) {
        this.sightPosition = sightPosition;
    }

    @Override
    public void setTiltAngle(double elevationAngle, double horizontalAngle) {
        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontalAngle;
    }

    /**
     * Sets the matrices as MultiTextureModel.doDraw does, then draws the indices.
     */
    @Override
    protected void doDraw(int width, int height) {
        // Fits the perspective to the longer side: a 1920x1080 surface gives 1920, so the
        // horizontal edge matches the sight's angle.
        int frameSize = Math.max(width, height);
        sightPosition.fillPerspective(pMatrix, frameSize, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        sightPosition.fillSight(mMatrix);
        // rotateM post-multiplies, so vertices turn about Z by horizontalAngle first and then
        // about X by the negated elevation, before the sight's view. A pitch of 20 and a roll of
        // 10 therefore give sight × Rx(-20) × Rz(10), as OpenGLRendererTest expects.
        Matrix.rotateM(mMatrix, 0, (float) -elevationAngle, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMatrix, 0, (float) horizontalAngle, 0.0f, 0.0f, 1.0f);
        // Must come after the rotations so that the uploaded matrices include them.
        updateMatrix();

        // 表面側を描画しない
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // The index buffer stays bound only for this draw.
        sphereIndices.bind();
        sphereIndices.drawTriangles();
        sphereIndices.unbind();
    }
}
