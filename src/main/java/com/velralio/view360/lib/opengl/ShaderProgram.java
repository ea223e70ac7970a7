/*
 * Wraps one linked GLES 2.0 program. The constructor compiles both shaders, links them and deletes
 * the shader objects, keeping only the program handle and deleting it as well if any step fails.
 * Callers then look up each location once with enableUniformHandle or enableAttribHandle, which
 * store it in a map keyed by name. The setters read only those maps, so a name that was never
 * enabled makes a setter return false without a GL call. attach must make the program current
 * before uniforms are set, because glUniform calls write to the current program, and every call
 * needs the GL context current on the calling thread.
 */
package com.velralio.view360.lib.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Description <br>OpenGLシェーダーオブジェクト
 * <p>
 * A wrapper of OpenGL shader program.<br/>
 * This class provides features of OpenGL shader program.<br/>
 * コンストラクタで シェーダプログラムのコンパイルとリンクを実行します。<br>
 * パラメータを設定するまえにattachをコールして、使用状態にすることが必要。
 * <ul>
 * <li>コンストラクト</li>
 * <li>パラメータを取得するアクセサ</li> 
 * <li>パラメータを設定するアクセサ</li>
 * <li>シェーダプログラムの使用状態を入れるメソッド</li>
 * </ul>
 */
public class ShaderProgram {
    // ***********************************************************************
    // Constants
    // ***********************************************************************
    private static final int HANDLE_UNAVAILABLE = -1;

    
    // ***********************************************************************
    // Instance variables
    // ***********************************************************************
    private final int program;

    /**
     * Attribute locations by variable name, filled only by enableAttribHandle.
     */
    final Map<String, Integer> attribLocationMap = new HashMap<String, Integer>();
    
    /**
     * Uniform locations by variable name, filled only by enableUniformHandle.
     */
    final Map<String, Integer> uniformLocationMap = new HashMap<String, Integer>();

    
    /////////////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////////////

    /**
     * コンストラクタ<br/>
     * OpenGLプログラムを生成しシェーダーのコンパイルとリンクを行う。
     * 
     * @param vertexSource 頂点シェーダーテキスト
     * @param fragmentSource Fragmentシェーダーテキスト
     */
    public ShaderProgram(String vertexSource, String fragmentSource) throws OpenGLException {
        GLResult.cleanErrors();
        this.program = GLResult.checkNewObject(GLES20.glCreateProgram(), "glCreateProgram");
        try {
            // The nested try/finally blocks delete each compiled shader whether linking succeeds
            // or not; a linked program does not need its shader objects.
            int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            try {
                int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
                try {
                    GLES20.glAttachShader(this.program, vertexShader);
                    GLES20.glAttachShader(this.program, fragmentShader);
                    GLES20.glLinkProgram(this.program);
                    
                    int linkStatus[] = new int[1];
                    GLES20.glGetProgramiv(this.program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                    
                    // Detaching happens before the status check, so the shaders are detached on
                    // failure too.
                    GLES20.glDetachShader(this.program, fragmentShader);
                    GLES20.glDetachShader(this.program, vertexShader);
                    
                    // A zero status means linking failed, for example when a varying used by the
                    // fragment shader has no match in the vertex shader. The exception reaches the
                    // outer catch, which deletes the program.
                    if (0 == linkStatus[0]) {
                        throw new OpenGLException("link program is fail.");
                    }
                } finally {
                    GLES20.glDeleteShader(fragmentShader);
                }
            } finally {
                GLES20.glDeleteShader(vertexShader);
            }
        } catch (OpenGLException e) {
            // 例外発生時にだけプログラムの開放処理を実行する
            GLES20.glDeleteProgram(this.program);
            // The program is deleted only on failure; on success it lives until release.
            throw e;
        } catch (Error e) {
            // 例外発生時にだけプログラムの開放処理を実行する
            GLES20.glDeleteProgram(this.program);
            // Errors such as OutOfMemoryError also delete the program before they propagate.
            throw e;
        } 
    }

    
    // ***********************************************************************
    // ***********************************************************************
    private static int compileShader(int type, String source) throws OpenGLException {
        // On a compile failure the shader deletes itself, so the caller owns only shaders that are
        // returned.
        int shader = GLResult.checkNewObject(GLES20.glCreateShader(type), "glCreateShader", type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int compileStatus[] = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (0 == compileStatus[0]) {
            GLES20.glDeleteShader(shader);
            throw new OpenGLException("Failed to compile shader.");
        }
        return shader;
    }

    
    /////////////////////////////////////////////////////////////////////////
    // Public Methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * シェーダプログラムの破棄
     */
    public void release() {
        // After this the stored handle names a deleted program and must not be attached or set.
        GLES20.glDeleteProgram(this.program);
    }

    /**
     * シェーダプログラムを使用状態にする
     */
    public void attach() {
        GLES20.glUseProgram(program);
    }
    
    /**
     * uniformシェーダー変数へのハンドルを取得
     * @param name uniformシェーダー変数の名前
     */
    public void enableUniformHandle(String name) throws OpenGLException {
        // glGetUniformLocation returns -1 for a name the program lacks, and also for a uniform the
        // compiler dropped because no shader code uses it; either case throws here.
        int handle = GLES20.glGetUniformLocation(this.program, name);
        if (handle != HANDLE_UNAVAILABLE) {
            // Enabling the same name twice only overwrites the map entry.
            uniformLocationMap.put(name, handle);
        } else {
            throw new OpenGLException("uniform handle is unavailable. name : " + name);
        }
    }

    /**
     * attributeシェーダー変数へのハンドルを取得し有効化する
     * @param name attributeシェーダー変数の名前
     */
    public void enableAttribHandle(String name) throws OpenGLException {
        // The attribute array is enabled as soon as it is found, so each enabled attribute needs a
        // pointer set through setAttribute before drawing.
        int handle = GLES20.glGetAttribLocation(this.program, name);
        if (handle != HANDLE_UNAVAILABLE) {
            attribLocationMap.put(name, handle);
            GLES20.glEnableVertexAttribArray(handle);
        } else {
            throw new OpenGLException("attribute handle is unavailable. name : " + name);
        }
    }
    
    /**
     * uniformシェーダー変数へのハンドルを取得
     * @param name uniformシェーダー変数の名前
     */
    public int getUniformHandle(String name) {
        // A missing name yields -1, which every setter treats as a reason to skip.
        Integer ret = uniformLocationMap.get(name);
        if( null != ret ){
            return ret.intValue();
        }
        return HANDLE_UNAVAILABLE;
    }

    public int getAttribHandle(String name) {
       Integer ret = attribLocationMap.get(name);
       if( null != ret ){
           return ret.intValue();
       }
       return HANDLE_UNAVAILABLE;
    }

    /**
     * attributeシェーダー変数の設定( 浮動小数 )
     * @param name  attributeシェーダー変数の名前
     * @param paramSize 変数の要素数
     * @param value 変数に設定する値
     */
    public boolean setAttribute(String name, int paramSize, FloatBuffer value) {
        // -1 < handleId admits location 0 and up. GL reads from the buffer's current position, and
        // a stride of 0 means tightly packed.
        int handleId = getAttribHandle(name);
        if (-1 < handleId) {
            GLES20.glVertexAttribPointer(handleId, paramSize, GLES20.GL_FLOAT, false, 0, value);
            return true;
        }
        return false;
    }

    /**
     * attributeシェーダー変数の設定
     * @param name stringでattributeシェーダー変数の名前を設定します。
     * @param size GLint で変数の要素数を設定します
     * @param type GLenum で変数の型（GLES20.GL_FLOAT)を設定します
     * @param stride GLsizei で変数の間隔を設定します。
     * @param offset バインド中のバッファ先頭からのオフセット(byte)を設定します
     */
    public boolean setAttribute(String name, int size, int type, int stride, int offset) {
        // Takes a byte offset into the bound GL_ARRAY_BUFFER instead of a client buffer; for
        // example, three position floats followed by two UV floats give stride 20 and a UV offset
        // of 12.
        int handleId = getAttribHandle(name);
        if (-1 < handleId) {
            GLES20.glVertexAttribPointer(handleId, size, type, false, stride, offset);
            return true;
        }
        return false;
    }

    /**
     * uniformシェーダー変数の設定
     * @param name uniformシェーダー変数の名前
     * @param value 設定する値（true: 1, false: 0）
     */
    public boolean setUniform(String name, boolean value) {
        // GLSL bool uniforms such as flip_vertical are set as int 1 or 0 through glUniform1i.
        int handleId = getUniformHandle(name);
        if (-1 < handleId) {
            GLES20.glUniform1i(handleId, value?1:0 );
            return true;
        }
        return false;
    }

    /**
     * uniformシェーダー変数の設定
     * @param name nameでuniformシェーダー変数の名前を設定します。
     * @param value intで変数のvalueを設定します
     */
    public boolean setUniform(String name, int value) {
        // glUniform1i is also how a sampler uniform is set to a texture unit index.
        int handleId = getUniformHandle(name);
        if (-1 < handleId) {
            GLES20.glUniform1i(handleId, value );
            return true;
        }
        return false;
    }

    /**
     * uniformシェーダー変数の設定
     * @param name nameでuniformシェーダー変数の名前を設定します。
     * @param v1 float値1
     * @param v2 float値2
     */
    public boolean setUniform(String name, float v1, float v2) {
        int handleId = getUniformHandle(name);
        if (-1 < handleId) {
            GLES20.glUniform2f(handleId, v1, v2);
            return true;
        }
        return false;
    }
    
    /**
     * uniformシェーダー変数の設定
     * @param name   nameでuniformシェーダー変数の名前を設定します。
     * @param x   x値
     * @param y   y値
     * @param z   z値
     * @param w   w値
     */
    public boolean setUniform(String name, float x, float y, float z, float w) {
        int handleId = getUniformHandle(name);
        if (-1 < handleId) {
            GLES20.glUniform4f(handleId, x, y, z, w);
            return true;
        }
        return false;
    }
    
    /**
     * uniformシェーダー変数の設定
     * @param name   nameでuniformシェーダー変数の名前を設定します。
     * @param v   float
     */
    public boolean setUniform(String name, float v) {
        int handleId = getUniformHandle(name);
        if (-1 < handleId) {
            GLES20.glUniform1f(handleId, v);
            return true;
        }
        return false;
    }

    public boolean setUniform(String name, FloatBuffer value) {
        int handleId = getUniformHandle(name);
        if (-1 < handleId) {
            // Sends one float, read from the buffer's current position.
            GLES20.glUniform1fv(handleId, 1, value);
            return true;
        }
        return false;
    }

    /**
     * Uniform シェーダー変数の設定(3x3行列)<br>
     * 　行列変換シェーダにデータを設定する<br>
     * @param name nameでuniformシェーダー変数の名前を設定します。
     * @param values  3x3のマトリックス配列
     */
    public boolean setUniformMatrix3(String name, FloatBuffer values) {
        int handleId = getUniformHandle(name);
        if (-1 < handleId) {
            // Count 1 and no transpose: the buffer must hold nine floats in column-major order.
            GLES20.glUniformMatrix3fv(handleId, 1, false, values);
           return true;
        }
        return false;
    }

    /**
     *  Uniform シェーダー変数の設定(4x4行列)<br>
     *  　行列変換シェーダにデータを設定する<br>
     * @param name　uniformシェーダー変数の名前
     * @param values  値配列
     */
    public boolean setUniformMatrix4(String name, float[] values) {
        int handleId = getUniformHandle(name);
        if (-1 < handleId) {
           // Reads 16 floats from index 0, column-major, the layout android.opengl.Matrix
           // produces.
           GLES20.glUniformMatrix4fv(handleId, 1, false, values, 0);
            return true;
       }
       return false;
    }
}
