/*
 * Base for OpenGL ES 2.0 sphere models. A subclass supplies the geometry, the texture and a
 * ShaderProgram, and draw() runs prepare() to bind program, texture, sampler and attribute data
 * before handing off to the subclass's doDraw(). mMatrix and pMatrix are static, so every
 * BaseModel instance shares them, and updateMatrix() uploads whatever was last written into them.
 * capture() reads the current framebuffer back into a Bitmap that getImage() returns until the
 * next capture.
 */
package com.velralio.view360.lib.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velralio.view360.lib.opengl.ShaderProgram;
import com.velralio.view360.lib.opengl.Texture;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * 
 * 全天球ビューワのモデルのベースクラスです。<br>
 * 
 * OpenGLES描画を行います。<br>
 */
public abstract class BaseModel {
    /** パラメータ（models）**/
    /** 描画方針・・・テクスチャ **/
    protected static final String TEXTURE = "u_Tex";
    /**
     * Uniform name of the shader bool that makes the vertex shader mirror the V texture
     * coordinate; prepare() sets it from flipVertical.
     */
    protected static final String FLIP_VERTICAL = "flip_vertical";
    /** 座標設定・・・モデル行列 **/
    protected static final String MODEL_MATRIX = "u_MMatrix";
    /** 座標設定・・・透視（パースペクティブ）**/
    protected static final String PROJECTION_MATRIX = "u_PMatrix";
    /** vertex shaderとの変数のやり取り・・・座標 **/
    protected static final String THETAX_POSITION = "a_Position";
    /** vertex shaderとの変数のやり取り・・・UV変換情報 **/
    protected static final String THETAX_UV = "a_UV";
    
    /** 1点のINDEX情報パラメータ数 **/
    protected static final int INDEX_PARAM_SIZE = 6;
    /** 1点の頂点描画情報パラメータ数（position）**/
    protected static final int VERTEX_PARAM_SIZE = 3;
    /** 1点のテクスチャマッピング情報パラメータ数（uv）**/
    protected static final int TEXTURE_PARAM_SIZE = 2;
    /** 最近距離カメラ・・・既定値 */
    protected static final float NEAR_CLIP_DEFAULT = 0.1f;
    /** 最遠距離カメラ・・・既定値 */
    protected static final float FAR_CLIP_DEFAULT = 100.0f;
    
    /** テクスチャ */
    protected Texture texture;
    /** テクスチャUV座標用バッファ */
    protected FloatBuffer uvBuffer;
    /** 頂点座標用バッファ */
    protected FloatBuffer vertexBuffer;
    /** 反転フラグ */
    protected boolean flipVertical = false;
    /** OpenGL描画用シェーダープログラム */
    protected ShaderProgram shader;
    /** 座標設定の行列値・・・座標変換、視点移動、回転を対応する項目値を設定 */
    protected static float[] mMatrix = new float[16];
    /** 座標設定の行列値・・・透視、画角を対応する項目値を設定 */
    protected static float[] pMatrix = new float[16];
    
    /**
     * Result of the last capture(); null until capture() first runs.
     */
    private Bitmap capturedImage;
    // 1ピクセルあたりのByteバッファの容量
    private static final int BYTE_CAPACITY_PER_PIXCEL = 4;

    /**
     * 
     * モデルのテクスチャを生成して返します。
     * 
     * @param bmp 画像データ（静止画・ビットマップ）
     * @param textureUnit テクスチャユニット
     * @return 生成したテクスチャ
     */
    protected Texture createTexture(Bitmap bmp, int textureUnit){
        return new Texture(bmp, textureUnit);
    }

    /**
     * 
     * 既存テクスチャを変更します。<br>
     * 
     * @param bmp 画像データ
     */
    public void changeTexture(Bitmap bmp) {
        // The unit is read from the old object after its release, so the replacement texture keeps
        // the same unit.
        this.texture.release();
        this.texture = createTexture(bmp, this.texture.getTextureUnit());
    }
    
    /**
     * テクスチャを破棄します。<br>
     */
    public void clearTexture() {
        this.texture.release();
    }

    /**
     * OpenGL指針・・・座標変換行列の設定です。<br>
     * 
     */
    public void updateMatrix(){
        // Both arrays are static, so this uploads the values most recently written by any
        // instance.
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }
    
    /**
     * Default frame setup: binds the program, activates the texture, points the sampler at it,
     * then feeds UVs (2 floats per vertex) and positions (3 floats) from the client-side buffers.
     * Subclasses that draw from vertex buffer objects override it.
     */
    protected void prepare() {
        shader.attach();
        texture.active();
        shader.setUniform(TEXTURE, this.texture.getSamplerId());

        shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, uvBuffer);
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, vertexBuffer);
        shader.setUniform(FLIP_VERTICAL, flipVertical);
    }

    /**
     * フレームを描画します。<br>
     * 
     * @param width 画面幅
     * @param height 画面高
     */
    protected abstract void doDraw(int width, int height);

    /**
     * フレームを描画します。<br>
     * 
     * @param width 画面幅
     * @param height 画面高
     */    
    public void draw(int width, int height) {
        // prepare() must run first because doDraw() relies on the program, texture and attribute
        // state it sets.
        prepare();
        doDraw(width, height);
    }
    
    /**
     * 傾きの角度を設定します。<br>
     * 
     * @param elevationAngle 緯度（上下の傾き）
     * @param horizontalAngle 経度（左右のスクロール）
     */        
    public abstract void setTiltAngle(double elevationAngle, double horizontalAngle);
    
    /**
     * Reads a width by height region at the framebuffer's lower-left origin as RGBA bytes into
     * capturedImage; it must run on the thread that owns the GL context, after drawing.
     */
    protected void capture(int width, int height){
        // ByteBufferに収める領域を確保
        byte[] buffer = new byte[width * height * BYTE_CAPACITY_PER_PIXCEL];
        ByteBuffer readAreaBuffer = ByteBuffer.wrap(buffer);
        readAreaBuffer.position(0);
        // RGBA rows are width*4 bytes, always a multiple of 4, so alignment 4 adds no padding and
        // row n starts at n*rowLength.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, BYTE_CAPACITY_PER_PIXCEL);
        GLES20.glFlush();
        // glFinish blocks until queued drawing completes, so the read sees the finished frame.
        GLES20.glFinish();

        GLES20.glReadPixels(
                0, 0,
                width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                readAreaBuffer);
        // The bitmap takes the top row first, so the rows are swapped end for end.
        int rowLength = width * BYTE_CAPACITY_PER_PIXCEL;
        byte[] row = new byte[rowLength];
        // For height 3, rows 0 and 2 swap and the loop stops when both indices reach 1; an odd
        // middle row stays put. The swaps edit the array that readAreaBuffer wraps, so the buffer
        // sees the new order.
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(buffer, top * rowLength, row, 0, rowLength);
            System.arraycopy(buffer, bottom * rowLength, buffer, top * rowLength, rowLength);
            System.arraycopy(row, 0, buffer, bottom * rowLength, rowLength);
        }

        capturedImage =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // GL_RGBA bytes already match the in-memory byte order of ARGB_8888, so no conversion is
        // needed.
        capturedImage.copyPixelsFromBuffer(readAreaBuffer);
        capturedImage = capturedImage.copy(capturedImage.getConfig(), true);
        readAreaBuffer = null;
    }
    
    /**
     * 切り取ったImage（静止画イメージ・BitMap）を取得します。<br>
     * 
     * @return キャプチャーしたImage
     */    
    public Bitmap getImage(){
        return this.capturedImage;
    }
	    
    /**
     * 画像の反転設定：上下を反転します。
     * 
     * @param flipVertical 画像の反転
     */
    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }
}
