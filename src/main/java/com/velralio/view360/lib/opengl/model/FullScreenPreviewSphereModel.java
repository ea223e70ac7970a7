/*
 * Builds a UV sphere of radius 0.9 from an 81 by 41 grid of vertices, uploads the interleaved
 * vertices and the triangle indices to vertex buffer objects, and draws it with one texture looked
 * up directly by UV. The constructor creates the buffers, then the texture on unit 0, then the
 * shader, in that order. Each frame, updateMatrix(SightPosition, ...) fills the static matrices
 * from the camera and uploads them, and draw() runs the overridden prepare() and doDraw(). The
 * shader sources live in static fields, so all instances reuse the text built by the first one.
 */
package com.velralio.view360.lib.opengl.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velralio.view360.lib.opengl.OpenGLException;
import com.velralio.view360.lib.opengl.ShaderProgram;
import com.velralio.view360.lib.opengl.SightPosition;
import com.velralio.view360.lib.opengl.VertexBufferObject;

import java.io.IOException;

/**
 * 
 * 全画面プレビュー用の球体モデルです。<br>
 * 
 * OpenGLES描画を行います。<br>
 */
public class FullScreenPreviewSphereModel extends BaseModel {
    /** 頂点Buffer構造体バイト数 */
    private static final int SPHERE_BUFFER_STRIDE = 5 * Float.SIZE / Byte.SIZE;
    /** テクスチャ座標のオフセット */
    private static final int TEXTURE_PARAM_OFFSET = 3 * Float.SIZE / Byte.SIZE;
    private static final String ST_MATRIX = "u_STMatrix";
    private final VertexBufferObject sphereVertices;
    private final VertexBufferObject sphereIndices;
    private final float[]           stMatrix  = new float[16];
    /**
     * 80 slices around and 40 stacks from pole to pole; the extra closing column and row give
     * 81*41 = 3321 vertices, which fits the short indices.
     */
    private static final short sphereUCount = 80;
    private static final short sphereVCount = 40;
    private static String vertexShaderCode = null;
    private static String fragmentShaderCode = null;
    
     public  FullScreenPreviewSphereModel(Bitmap bmp, double elevationAngle, double horizontalAngle) throws IOException, OpenGLException {
         this.sphereVertices = VertexBufferObject.newArray(sphereVertices());
         this.sphereIndices = VertexBufferObject.newUnsignedElementArray( sphereIndices() );
         createModel(bmp);
         
         if (null == vertexShaderCode) {
             // The vertex shader applies P*M to each position and, when flip_vertical is set,
             // passes 1-v instead of v: a vertex with v = 0.25 samples at 0.75.
             vertexShaderCode = 
                 "uniform mat4 u_MMatrix;\n" +                 // 全体を変形させるための行列
                 "uniform mat4 u_PMatrix;\n" + 
     
                 "attribute vec4 a_Position;\n" +              // 座標X, Y, Zと位置を表すW
                 "attribute vec2 a_UV;\n" +                    // テクスチャ座標
                 "varying vec2 v_UV;\n" +                      // テクスチャ座標
     
                 "uniform bool flip_vertical;\n" +
     
                 "void main() {\n" + 
     
                 " gl_Position = u_PMatrix * u_MMatrix * a_Position;\n" +    // Positionに行列を掛けてgl_Position(OpenGLの定数)に渡す。
                 " if (flip_vertical){\n" + 
                 "  v_UV = vec2(a_UV.x, 1.0-a_UV.y);\n" +   // テクスチャー座標をフラグメントシェーダーに渡す。画像の下端を1.0とするのでy座標反転。
                 " } else {\n" +
                 "  v_UV = a_UV;\n" +
                 " }\n" +
                 "}";
     
         }
     
         if (null == fragmentShaderCode){
             fragmentShaderCode = 
                 "precision mediump float;\n" +         // GLES ESでのフラグメントシェーダーでは精度（p）を指定る必要があります
     
                 "varying vec2 v_UV;\n" +               // 各頂点のテクスチャ座標を位置x,y,zに対して3角形平面内で補完した値
     
                 "uniform sampler2D u_Tex;\n" +         // テクスチャユニットを保持する変数
                 
                 "const highp float M_PI  = 3.14159265358979;\n" +              // π
                 "const highp float M_PI2 = M_PI/2.0;\n" +                      // π/2
                 "const highp float M_2PI = M_PI*2.0;\n" +                      // π２
     
                 "void main() {\n" + 
     
                 "gl_FragColor = texture2D(u_Tex, v_UV);\n"+                    
                 "}\n";
         }
  
         shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);
  
         // Registers the names that prepare() and updateMatrix() set every frame.
         shader.enableAttribHandle("a_Position");
         shader.enableAttribHandle("a_UV");
         shader.enableUniformHandle("u_MMatrix");
         shader.enableUniformHandle("u_PMatrix");
         shader.enableUniformHandle("u_Tex");
         shader.enableUniformHandle(FLIP_VERTICAL);
    }
     static float[] sphereVertices() {
         // Five floats per vertex (x, y, z, u, v), matching the 20-byte stride and the 12-byte UV
         // offset: 81*41*5 = 16605 floats.
         final float[] returnArray = new float[(sphereUCount + 1) * (sphereVCount + 1) * 5];
         
         int ii=0;
     for (int i = 0; i <= sphereVCount; i++) {

         // v runs from 0 at the top pole to 1 at the bottom; y = cos(vπ) goes from 1 to -1 and r =
         // sin(vπ) is the ring radius, so rows 0 and 40 shrink to the poles.
         final double v      = (double)i / sphereVCount;
         final double vpi    = v * Math.PI;
         final double y      = StrictMath.cos(vpi);
         final double r      = StrictMath.sin(vpi);
     
         for (int j = 0; j <= sphereUCount; j++) {
     
             final double u = (double)j / sphereUCount;
             // The -π/2 shift starts each ring at -90 degrees: j = 0 gives x = 0, z = -0.9r, and j
             // = 20 (u = 0.25) gives x = 0.9r, z = 0. Column 80 repeats column 0's position with u
             // = 1, so the image wraps around the full circle.
             final double upi = u * Math.PI * 2 - Math.PI/2;
             returnArray[ii++]  = (float) (r * StrictMath.cos(upi)) * 0.9f ; // x座標
             returnArray[ii++]  = (float) (y                      ) * 0.9f ; // y座標
             returnArray[ii++]  = (float) (r * StrictMath.sin(upi)) * 0.9f ; // z座標
     
             // UV is the grid fraction itself, so u spans the full circle and v spans pole to
             // pole.
             returnArray[ii++]  = (float) (u * 1.0  ) ;                      // u
             returnArray[ii++]  = (float) (v        ) ;                      // v
         }
     }
         return returnArray;
 }
    
    static short[] sphereIndices() {
    
        // Two triangles per grid cell: 80*40*6 = 19200 indices.
        final short[] returnArray = new short[sphereUCount * sphereVCount * INDEX_PARAM_SIZE];
        int ii = 0;
        
        for (short i = 0; i < sphereVCount; ++i) {
            
            // Each row holds sphereUCount+1 = 81 vertices, so row i starts at i*81; the largest
            // index, d in the last cell, is 39*81+80+81 = 3320.
            short offset = (short) (i * (sphereUCount+1));
            for (short j = 0; j < sphereUCount; ++j) {
                // a and b are neighbours on row i, and c and d lie below them on row i+1; the cell
                // is split on the b-c diagonal into a-b-c and c-b-d, which share one winding.
                short a = (short)(offset + j);
                short b = (short)(offset + j + 1);
                short c = (short)(offset + j + sphereUCount + 1);
                short d = (short)(b + sphereUCount + 1);
                
                returnArray[ii++] = a;
                returnArray[ii++] = b;
                returnArray[ii++] = c;
                
                returnArray[ii++] = c;
                returnArray[ii++] = b;
                returnArray[ii++] = d;
                
            }
        }
        return returnArray;
    }
    
    @SuppressLint("FloatMath")
    public void createModel(Bitmap bmp) {
        // Texture unit 0; changeTexture() later reuses whatever unit this texture holds.
        this.texture = createTexture(bmp, GLES20.GL_TEXTURE0);
    }
    
    /**
     * The vertex buffer is bound before the attribute calls so that their stride and offsets refer
     * to it, and it stays bound until doDraw() unbinds it.
     */
    @Override
    protected void prepare() {
        shader.attach();
        this.texture.active();
        shader.setUniform(TEXTURE, this.texture.getSamplerId()) ;
        shader.setUniform(FLIP_VERTICAL, flipVertical);

        // カリングを有効にする（表面を描画させないようにする）
        GLES20.glCullFace(GLES20.GL_FRONT) ; // 表面側を描画しない
        GLES20.glEnable(GLES20.GL_CULL_FACE) ;

        sphereVertices.bind();
        // UVs start 12 bytes into each 20-byte vertex and positions start at byte 0.
        shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET );
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);

    }


     @Override
    protected void doDraw(int width, int height){
        // Both buffers are unbound after the draw, so client-side attribute data set up elsewhere
        // is not read as offsets into them.
        sphereIndices.bind();
        sphereIndices.drawTriangles();
        
        sphereIndices.unbind();
        sphereVertices.unbind();
    }

    @Override
    public void setTiltAngle(double elevationAngle, double horizontalAngle) {
        // no supported.
    }

    public void updateMatrix(SightPosition sight, int frameSize, int width, int height){
        // Fills the shared pMatrix from the camera with clip planes 0.1 and 100, and mMatrix from
        // the camera's view, before uploading them.
        sight.fillPerspective(pMatrix, frameSize, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        sight.fillSight(mMatrix);

        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
        //Surfaceをテクスチャにして描画するとき用のMatrix
        shader.setUniformMatrix4(ST_MATRIX, stMatrix);
    }
    
}
