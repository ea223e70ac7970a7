/*
 * Stand-in for the GPU: a Robolectric shadow of android.opengl.GLES20, listed in
 * src/test/resources/robolectric.properties, for the tests and the example. It renders nothing.
 * It hands out object names and attribute/uniform locations, reports compile and link success,
 * answers GL_MAX_TEXTURE_SIZE and GL_EXTENSIONS from its settings, and keeps what it was asked
 * to draw: the glDrawElements calls and the last matrix or int given to each uniform. A test may
 * make shaders fail to compile, and sets what glReadPixels reads. Every other GL call does nothing,
 * and glGetError reports no error.
 */
package com.velralio.view360.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(GLES20.class)
public class GLES20StandIn {

    /** Answer to GL_MAX_TEXTURE_SIZE; a test or the example may change it. */
    public static int maxTextureSize = 8192;

    /** Answer to GL_EXTENSIONS. */
    public static String extensions = "GL_OES_EGL_image_external GL_OES_texture_npot";

    /** Whether shaders compile; a test may make them fail. */
    public static boolean shadersCompile = true;

    /** What glReadPixels reads: RGBA rows, the bottom row first as in GL. */
    public static byte[] framebuffer = new byte[0];

    /** Number of glDrawElements calls. */
    public static int drawCount;

    /** Index count of the last glDrawElements call. */
    public static int lastIndexCount;

    /** Location n is the n-th attribute or uniform name asked for. */
    private static final List<String> locationNames = new ArrayList<>();

    private static final Map<Integer, float[]> matrices = new HashMap<>();

    private static final Map<Integer, Integer> ints = new HashMap<>();

    private static int lastName;

    /**
     * @return the last 4x4 matrix given to the uniform of that name, or null
     */
    public static float[] lastMatrix(String uniformName) {
        return matrices.get(locationNames.indexOf(uniformName));
    }

    /**
     * @return the last int given to the uniform of that name, or null
     */
    public static Integer lastInt(String uniformName) {
        return ints.get(locationNames.indexOf(uniformName));
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_MAX_TEXTURE_SIZE ? maxTextureSize : 0;
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? extensions : "GPU stand-in";
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        newNames(n, textures, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        newNames(n, buffers, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ++lastName;
    }

    @Implementation
    protected static int glCreateProgram() {
        return ++lastName;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = shadersCompile ? GLES20.GL_TRUE : GLES20.GL_FALSE;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        float[] matrix = new float[16];
        System.arraycopy(value, offset, matrix, 0, 16);
        matrices.put(location, matrix);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        ints.put(location, x);
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        ((ByteBuffer) pixels).duplicate().put(framebuffer);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        drawCount++;
        lastIndexCount = count;
    }

    private static void newNames(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = ++lastName;
        }
    }

    private static int location(String name) {
        if (!locationNames.contains(name)) {
            locationNames.add(name);
        }
        return locationNames.indexOf(name);
    }
}
