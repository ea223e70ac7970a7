package com.velralio.view360.lib.opengl;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

/**
 * Checks the results of OpenGL calls.
 */
public class GLResult {

    /**
     * Drains the pending GL errors, so that the next check sees only new ones.
     */
    public static void cleanErrors() {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            // discard
        }
    }

    /**
     * @return name, the object name that function created
     * @throws OpenGLException when name is 0, that is, no object was created
     */
    public static int checkNewObject(int name, String function, Object... args) throws OpenGLException {
        if (0 == name) {
            throw new OpenGLException(describe(function, args) + " created no object.");
        }
        return name;
    }

    /**
     * Logs a pending GL error of function and goes on.
     */
    public static void logError(String function, Object... args) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("GLResult", describe(function, args) + " failed. error : " + error);
        }
    }

    /**
     * @return result, when no GL error is pending
     * @throws OpenGLException when a GL error is pending after function
     */
    public static <T> T checkResult(T result, String function, Object... args) throws OpenGLException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new OpenGLException(describe(function, args) + " failed. error : " + error);
        }
        return result;
    }

    private static String describe(String function, Object... args) {
        return function + Arrays.toString(args);
    }
}
