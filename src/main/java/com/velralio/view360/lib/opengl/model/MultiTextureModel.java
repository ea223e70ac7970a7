/*
 * Draws a sphere whose x ≥ 0 half shows one texture and whose x < 0 half shows another;
 * createTexture() fills the pair from the left and right halves of one bitmap. Each vertex row
 * carries a duplicated vertex at the half-way seam, giving 82 vertices per row, each holding a
 * position and two UV pairs. The fragment shader picks the texture by the sign of the vertex's
 * model-space x. draw() runs prepare() to bind the program, both textures and the vertex buffer;
 * doDraw() then rebuilds the matrices from the SightPosition and the tilt angles and draws the
 * indexed triangles. setCameraAndAngle() must be called before the first draw. The matrices and
 * shader sources are static and shared by all instances.
 */
package com.velralio.view360.lib.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velralio.view360.lib.opengl.OpenGLException;
import com.velralio.view360.lib.opengl.ShaderProgram;
import com.velralio.view360.lib.opengl.SightPosition;
import com.velralio.view360.lib.opengl.Texture;
import com.velralio.view360.lib.opengl.VertexBufferObject;
import com.velralio.view360.lib.util.VertexDataTextured;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 
 * L用とR用の2枚のテクスチャを貼る球体モデルです。<br>
 * 
 * OpenGLES描画を行います。<br>
 */
public class MultiTextureModel{

	/** パラメータ（models）**/
    /** 描画方針・・・テクスチャ **/
    protected static final String TEXTURE_L = "u_TexL";
    /**
     * Sampler for the half where x < 0; u_TexL covers x ≥ 0.
     */
    protected static final String TEXTURE_R = "u_TexR";
    protected static final String FLIP_VERTICAL = "flip_vertical";
	/** 座標設定・・・モデル行列 **/
	protected static final String MODEL_MATRIX = "u_MMatrix";
	/** 座標設定・・・透視（パースペクティブ）**/
	protected static final String PROJECTION_MATRIX = "u_PMatrix";
	/** vertex shaderとの変数のやり取り・・・座標 **/
	protected static final String THETAX_POSITION = "a_Position";
	/** vertex shaderとの変数のやり取り・・・UV変換情報 **/
	protected static final String THETAX_UV_L = "a_UV_L";
	/**
	 * UV attribute read at byte 20 of each vertex and sampled from u_TexR.
	 */
	protected static final String THETAX_UV_R = "a_UV_R";
	/** 1点のINDEX情報パラメータ数 **/
	protected static final int INDEX_PARAM_SIZE = 6;
	/** 1点の頂点描画情報パラメータ数（position）**/
	protected static final int VERTEX_PARAM_SIZE = 3;
	/** 1点のテクスチャマッピング情報パラメータ数（uv）**/
	protected static final int TEXTURE_PARAM_SIZE = 2;

	/** テクスチャ */
	protected Texture[] textures = new Texture[2];
	/** OpenGL描画用シェーダープログラム */
	protected ShaderProgram shader;
	/** 座標設定の行列値・・・座標変換、視点移動、回転を対応する項目値を設定 */
	protected static float[] mMatrix = new float[16];
	/** 座標設定の行列値・・・透視、画角を対応する項目値を設定 */
	protected static float[] pMatrix = new float[16];

    // 真球用
	private final VertexBufferObject sphereVertices;
	/**
	 * Holds indices for both halves: the first half uses columns 0..40 of each row, and the second
	 * uses the same pattern shifted by 41.
	 */
	private final VertexBufferObject sphereIndexes;

    /** 頂点Buffer構造体バイト数 */
    private static final int SPHERE_BUFFER_STRIDE = (3 + 4) * Float.SIZE / Byte.SIZE;
    /** テクスチャ座標のオフセット */
    private static final int TEXTURE_PARAM_OFFSET = 3 * Float.SIZE / Byte.SIZE;
    /**
     * The second UV pair follows the position (12 bytes) and the first UV pair (8 bytes), so it
     * starts at byte 20 of the 28-byte vertex.
     */
    private static final int TEXTURE_2ND_OFFSET = 5 * Float.SIZE / Byte.SIZE;
	private static final short SphereUCount = 80;
	private static final short SphereVCount = 40;

    /**
     * Camera read in doDraw(); null until setCameraAndAngle() is called.
     */
    private SightPosition sightPosition;
    /**
     * Tilt in degrees, as Matrix.rotateM expects: elevation turns about X and horizontal about Z.
     */
    private double elevationAngle = 0;
    private double horizontalAngle = 0;
	
    private static String vertexShaderCode = null;
    private static String fragmentShaderCode = null;
    /**
     * Result of the last capture(); null until capture() first runs.
     */
    private Bitmap capturedImage;
    
    // L用とR用の２枚のテクスチャを使用
    
    public  MultiTextureModel(Texture[] textures, double elevationAngle, double horizontalAngle) throws IOException, OpenGLException {
    	// The array passed in must hold at least two entries; only the two references are copied
    	// into this model's own array.
    	this.sphereVertices = VertexBufferObject.newArray(sphereVertices());
    	this.sphereIndexes = VertexBufferObject.newUnsignedElementArray( sphereIndices() );

    	// テクスチャの角度を設定
    	this.elevationAngle = elevationAngle;
    	this.horizontalAngle = horizontalAngle;
    	// L用テクスチャ
    	this.textures[0] = textures[0];
    	// R用テクスチャ
    	this.textures[1] = textures[1];
        
        if (null == vertexShaderCode) {
            // The vertex shader passes both UV pairs through unchanged, along with x taken before
            // any matrix, so the L/R split stays fixed to the sphere while it rotates.
            vertexShaderCode =
                "uniform mat4 u_MMatrix;\n" +                // 座標変換行列                   
                "uniform mat4 u_PMatrix;\n" +

                "attribute vec4 a_Position;\n" +               // 座標X, Y, Zと位置を表すW
                "attribute vec2 a_UV_L;\n" +                   // テクスチャ座標L
                "attribute vec2 a_UV_R;\n" +                   // テクスチャ座標R
                "varying vec2 v_UV_L;\n" +                   // テクスチャ座標
                "varying vec2 v_UV_R;\n" +                   // テクスチャ座標
                "varying float v_PosX;\n" +                   // texture1/texture2の選別

                "void main() {\n" +
                
                "gl_Position = u_PMatrix * u_MMatrix * a_Position;\n" +    // Positionに行列を掛けてgl_Position(OpenGLの定数)に渡す。
                "v_UV_L = a_UV_L;\n" +   // テクスチャー座標をフラグメントシェーダーに渡す。
                "v_UV_R = a_UV_R;\n" + 
                "v_PosX = a_Position.x;\n" + 
                "}\n";
        }

        if (null == fragmentShaderCode){
            // The fragment shader chooses per fragment by the sign of the interpolated x, so a
            // fragment exactly at x = 0 takes u_TexL.
            fragmentShaderCode = 
                "precision highp float;\n" +
                "varying vec2 v_UV_L;\n" +
                "varying vec2 v_UV_R;\n" +
                "varying float v_PosX;\n" +
                "uniform sampler2D u_TexL;\n" +                  // テクスチャユニットを保持する変数
                "uniform sampler2D u_TexR;\n" +                  // テクスチャユニットを保持する変数

                "const highp float M_PI  = 3.14159265358979;\n" +              // π
                "const highp float M_PI2 = M_PI/2.0;\n" +                      // π/2
                "const highp float M_2PI = M_PI*2.0;\n" +                      // π２

                "void main() {\n" +
                "    if (v_PosX >= 0.0) {\n" +
                "\t\tgl_FragColor = texture2D(u_TexL, v_UV_L);\n" +
                "\t} else {\n" +
                "\t\tgl_FragColor = texture2D(u_TexR, v_UV_R);\n" +
                "\t}\n"+                     
                "}\n";
            }
        shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);
        shader.enableAttribHandle("a_Position");
        shader.enableAttribHandle("a_UV_L");
        shader.enableAttribHandle("a_UV_R");
        shader.enableUniformHandle("u_MMatrix");
        shader.enableUniformHandle("u_PMatrix");
        // L用
        shader.enableUniformHandle("u_TexL");
        // R用
        shader.enableUniformHandle("u_TexR");

    }

    // Texture生成
    protected void createTexture(Bitmap bmp, int textureUnitL, int textureUnitR){
        // L用
        Bitmap bmpL = Bitmap.createBitmap(bmp, 0, 0, (bmp.getWidth() / 2), bmp.getHeight());
        // bmpL is the left half, width/2 columns from x = 0, and bmpR starts at width/2; for a
        // 4000-pixel image each half is 2000 wide.
        this.textures[0] = new Texture(bmpL, textureUnitL);
        // R用
        Bitmap bmpR = Bitmap.createBitmap(bmp, (bmp.getWidth() / 2), 0, (bmp.getWidth() / 2), bmp.getHeight());
        this.textures[1] = new Texture(bmpR, textureUnitR);
    }

    /**
     * 
     * 既存テクスチャを変更します。<br>
     * 
     * @param bmp 画像データ
     */
    public void changeTexture(Bitmap bmp) {
    	// テクスチャ破棄
        this.textures[0].release();
        // The new pair below reads its unit numbers from these released textures, so each texture
        // keeps its old unit.
        this.textures[1].release();
        // Texture生成
        createTexture(bmp, this.textures[0].getTextureUnit(), this.textures[1].getTextureUnit());
    }
    
    /**
     * テクスチャを破棄します。<br>
     */
    public void clearTexture() {
    	// テクスチャ破棄
        this.textures[0].release();
        this.textures[1].release();
    }

    /**
     * OpenGL指針・・・座標変換行列の設定です。<br>
     * 
     */
    public void updateMatrix(){
        // doDraw() calls this right after refilling both static matrices.
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    /**
     * Each texture is activated on its own unit with its sampler pointed at it; the vertex buffer
     * is bound before the three attribute calls so that offsets 0, 12 and 20 refer to it.
     */
    protected void prepare() {
        shader.attach();
        this.textures[0].active();
        this.textures[1].active();
        // L用
        shader.setUniform(TEXTURE_L, this.textures[0].getSamplerId()) ;
        // R用
        shader.setUniform(TEXTURE_R, this.textures[1].getSamplerId()) ;
        sphereVertices.bind();

        shader.setAttribute(THETAX_UV_L, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET );
        shader.setAttribute(THETAX_UV_R, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_2ND_OFFSET );
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);

        shader.setUniform(FLIP_VERTICAL, false);
    }

    /**
     * フレームを描画します。<br>
     * 
     * @param width 画面幅
     * @param height 画面高
     */    
    protected void doDraw(int width, int height){
    	// The larger screen side is used as the frame size: 1080 by 1920 gives 1920.
    	int frameSize = width > height ? width:height;
    	// Throws NullPointerException unless setCameraAndAngle() has supplied a camera.
    	sightPosition.fillPerspective(pMatrix, frameSize, width, height, BaseModel.NEAR_CLIP_DEFAULT, BaseModel.FAR_CLIP_DEFAULT);
        sightPosition.fillSight(mMatrix);
        // rotateM multiplies on the right, so vertices first get the horizontal Z rotation, then
        // the X rotation by the negated elevation, then the camera view.
        Matrix.rotateM(mMatrix, 0, (float)-(this.elevationAngle), 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMatrix, 0, (float)this.horizontalAngle, 0.0f, 0.0f, 1.0f);
        updateMatrix();

        // カリングを有効にする（表面を描画させないようにする）
		GLES20.glCullFace(GLES20.GL_FRONT) ; // 表面側を描画しない
		GLES20.glEnable(GLES20.GL_CULL_FACE) ;

        // The index buffer holds 18720 indices, 9360 for each half; both buffers are unbound after
        // the draw.
        sphereIndexes.bind();
        sphereIndexes.drawTriangles();
        
        sphereIndexes.unbind();
        sphereVertices.unbind();
    }  
    
    /**
     * フレームを描画します。<br>
     * 
     * @param width 画面幅
     * @param height 画面高
     */
    public void draw(int width, int height) {
        prepare();
        doDraw(width, height);
    }
    
    /**
     * Reads the framebuffer back the same way as BaseModel.capture(): RGBA from the lower-left
     * origin, rows flipped so the top row comes first, then copied into an ARGB_8888 bitmap.
     */
    protected void capture(int width, int height){
        /*
         * データ格納先を確保
         */
        byte[] buffer = new byte[width * height * 4];
        ByteBuffer rgBuffer = ByteBuffer.wrap( buffer );
        rgBuffer.position(0);
        /*
         * キャプチャ
         */
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        GLES20.glFlush();
        GLES20.glFinish();
        GLES20.glReadPixels(
            0, 0,                           // キャプチャ領域の原点を(0, 0)と設定
            width, height,                  
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
            rgBuffer                        // データ格納先
        );
        // The bitmap takes the top row first, so the rows are swapped end for end.
        int rowLength = width * 4;
        byte[] row = new byte[rowLength];
        // For height 4, pairs (0,3) and (1,2) swap and the loop ends when top reaches 2.
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(buffer, top * rowLength, row, 0, rowLength);
            System.arraycopy(buffer, bottom * rowLength, buffer, top * rowLength, rowLength);
            System.arraycopy(row, 0, buffer, bottom * rowLength, rowLength);
        }
        /*
         * 撮影した画像のビットマップを作成
         */
        capturedImage =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        capturedImage.copyPixelsFromBuffer(rgBuffer);
        capturedImage = capturedImage.copy(capturedImage.getConfig(), true);
        /*
         * 明示的に解放
         */
        rgBuffer = null;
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
     * OpenGLESのカメラ設定(SightPosition)による座標変換に対応する制御クラスを設定します。<br>
     * 
     * @param sightPosition OpenGLESのカメラ設定
     */
	public void setCameraAndAngle(SightPosition sightPosition) {
		this.sightPosition = sightPosition;
	}
	
	 /**
	 * 
	 * 傾きの角度を設定します。<br>
	 * 
	 * @param elevationAngle 緯度（上下の傾き）
	 * @param horizontalAngle 経度（左右のスクロール）
	 */        
    public void setTiltAngle(double elevationAngle, double horizontalAngle) {
    	// Only stored here; the angles take effect on the next doDraw().
    	this.elevationAngle = elevationAngle;
    	this.horizontalAngle = horizontalAngle;
    }
	
	/**
	 * Builds 41 rows of 82 vertices each: columns 0..40 for the left half, a duplicate of column
	 * 40, then columns 41..80. The array length is 81*41+1+40 = 3362 = 82*41, one extra slot per
	 * row.
	 */
	private static VertexDataTextured[] sphereVertices() {
    	VertexDataTextured[] returnArray = new VertexDataTextured[(SphereUCount + 1) * (SphereVCount + 1) + 1 + SphereVCount];
        for (int i = 0; i < returnArray.length; i++) {
            returnArray[i] = new VertexDataTextured();
        }
        int vi = 0;

        for (int i = 0; i <= SphereVCount; i++) {
            final double v      = (double)i / SphereVCount;
            final double vpi    = v * Math.PI;
            final double y      = StrictMath.cos(vpi);
            final double r      = StrictMath.sin(vpi);
            // lastVi marks this row's first vertex so the seam step can back-fill texcoord2 across
            // the left half, and start2nd marks the duplicate so the last column can back-fill
            // texcoord1 across the right half.
            int lastVi = vi; 
            int start2nd = 0; 
        
            for (int j = 0; j <= SphereUCount; j++) {
                final double u = (double)j / SphereUCount;
                // Columns 0..40 give upi from -π/2 to π/2, where cos ≥ 0 and so x ≥ 0 (the L
                // side); columns 41..80 give cos ≤ 0 (the R side). Column 20 gives x = 0.9r.
                final double upi = u * Math.PI * 2 - Math.PI/2;

				returnArray[vi]
						.vertex
						.setX((float) (r * StrictMath.cos(upi)) * 0.9f);
				returnArray[vi].vertex.setY((float) (y * 0.9f));
				returnArray[vi]
						.vertex
						.setZ((float) (r * StrictMath.sin(upi)) * 0.9f);

                // Left columns get texcoord1 u = 2*(j/80) = j/40, spanning 0..1 across the half; j
                // = 10 gives 0.25.
                if (j < SphereUCount/2) {
                    returnArray[vi].texcoord1.setX((float)(u * 2.0));
                    returnArray[vi].texcoord1.setY((float)(v));
                } else if (j == SphereUCount/2) {
                    
                    returnArray[vi].texcoord1.setX((float)(u * 2.0));
                    returnArray[vi].texcoord1.setY((float)(v));

                    // Every left-half vertex of this row, the seam included, gets texcoord2 set to
                    // the seam's texcoord1, (1, v), so the pair it does not sample holds a fixed
                    // value.
                    for (; lastVi <= vi; lastVi++) {
                        returnArray[lastVi].texcoord2.setX(returnArray[vi].texcoord1.getX());
                        returnArray[lastVi].texcoord2.setY(returnArray[vi].texcoord1.getY());
                    }
                    // The seam position is emitted twice: the slot just filled keeps texcoord1 u =
                    // 1 for the left image, and the next slot gets texcoord2 u = 0 for the right,
                    // so neither image wraps across the seam.
                    vi++;

                    start2nd = vi; 
					returnArray[vi].vertex.setX(
							returnArray[vi - 1].vertex.getX());
					returnArray[vi].vertex.setY(
							returnArray[vi - 1].vertex.getY());
					returnArray[vi].vertex.setZ(
							returnArray[vi - 1].vertex.getZ());

					returnArray[vi].texcoord2.setX(0f);
					returnArray[vi].texcoord2.setY((float) v);

                } else {                   // 第2のテクスチャ

                    // Right columns map j = 41..80 to u = 1/40..1; j = 60 gives 20/40 = 0.5.
                    returnArray[vi].texcoord2.setX((j - SphereUCount / 2) / (float)(SphereUCount / 2));
                    returnArray[vi].texcoord2.setY((float)(v));

                    // At the last column, the duplicate and every right-half vertex get texcoord1
                    // set to (1, v), mirroring the back-fill done at the seam.
                    if (j == SphereUCount) {
                        for (int k = start2nd; k <= vi; k++) {
                            returnArray[k].texcoord1.setX(returnArray[vi].texcoord2.getX());
                            returnArray[k].texcoord1.setY(returnArray[vi].texcoord2.getY());
                        }
                    }
                }
                // Together with the extra increment at the seam, this advances vi by 82 per row.
                vi++;
            }
        }
        return returnArray;
    }

	private static short[] sphereIndices() {

        // Sized for both halves: 40*39*6*2 = 18720. The first half fills exactly 9360, since rows
        // 1 and 40 give one triangle per cell (40*3 each) and rows 2..39 give two (38*40*6).
        final short[] returnArray = new short[(SphereUCount / 2) * (SphereVCount - 1) * INDEX_PARAM_SIZE * 2];
        // ドーム状に
        int m = SphereUCount / 2;  // 半周分の分割数
        int ii = 0;
        for (short i = 1; i <= SphereVCount; i++) {
        	 for (short j = 1; j <= m; j++) {

	        	// Rows are 82 vertices apart (SphereUCount + 2). a and b are columns j and j-1 on
	        	// row i, and d and c are the same columns on row i-1; i = 1, j = 1 gives a = 83, b
	        	// = 82, c = 0, d = 1.
	        	short a = (short)(((SphereUCount + 2) * i) + j);                         
				short b = (short)(((SphereUCount + 2) * i) + j - 1);
				short c = (short)(((SphereUCount + 2) * (i - 1)) + j - 1);
				short d = (short)(((SphereUCount + 2) * (i - 1)) + j);
				// Row 40 lies on the bottom pole where a and b fall together, so only a-c-d is
				// emitted; on row 1, c and d sit on the top pole, so only a-b-c is.
				if (i == SphereVCount) { // 極付近の三角形
					returnArray[ii++] = a;
					returnArray[ii++] = c;
					returnArray[ii++] = d;

				} else if (i == 1) { // 極付近の三角形
					returnArray[ii++] = a;
					returnArray[ii++] = b;
					returnArray[ii++] = c;

				} else { // 四角形を対角線a-cで2つの三角形に分割
					returnArray[ii++] = a;
                    returnArray[ii++] = b;
                    returnArray[ii++] = c;

                    returnArray[ii++] = a;
                    returnArray[ii++] = c;
                    returnArray[ii++] = d;
                }
            }
        }
        // size is 9360, the count of first-half indices that the loop below copies.
        int size = ii;
        // 残りの半分には各行の後半（texcoord2側）の頂点を同じ並びで接続する
		short point1 = (short) (m + 1); // 各行における後半の頂点の開始位置

        // Adding m + 1 = 41 moves each index from slot j to slot j+41 of the same row, so slots
        // 0..40 become the duplicate seam vertex through column 80, and the right half reuses the
        // left half's layout and winding.
        for (int i = 0; i < size; i++) {
            // 前半のインデックスを流用する
            returnArray[ii++] = (short)(returnArray[i] + point1);
        }
        
        return returnArray;
    }
    
}
