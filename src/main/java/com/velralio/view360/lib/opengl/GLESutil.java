/*
 * Static wrappers over GLES20 and android.opengl.Matrix that size the viewport, clear colour and
 * depth, and build a view matrix; they keep no state, and the GL calls must run on the thread that
 * owns the GL context.
 */
package com.velralio.view360.lib.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Description <br>OpenGL ES の共通処理
 */
public class GLESutil {

    /**
     * ビューポートを画面全体に設定する。
     */
    public static void changeViewPort(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * 色と深度をクリアする。
     */
    public static void clearView() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * 視点(eye)から注視点(center)を見る視線行列を m に設定する。
     */
    public static void gluLookAt(float[] m, float eyeX, float eyeY, float eyeZ,
                                 float centerX, float centerY, float centerZ,
                                 float upX, float upY, float upZ) {
        // Writes into m from offset 0, so m needs at least 16 floats.
        Matrix.setLookAtM(m, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }
}
