package com.velralio.view360.lib.opengl;

import android.opengl.GLES20;

import com.velralio.view360.lib.util.VertexDataTextured;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps one GL buffer object. The data is uploaded once, with GL_STATIC_DRAW, during construction.
 */
public class VertexBufferObject {


    private final int bufferId;
    private final int type;
    private final int target;
    private final int length;

    /**
     * Capacity of the upload buffer. For example, 10 floats give 40 bytes.
     */
    private final int sizeInBytes;

    /**
     * @param target   Storage destination (GL_ARRAY_BUFFER, GL_ELEMENT_ARRAY_BUFFER)
     * @param data     data
     * @param length    Length of vertex or index array
     * @param type     data type
     */
    public VertexBufferObject(final int target, final ByteBuffer data, final int length, final int type) throws OpenGLException {

        // Upload to VRAM
        bufferId = newBuffer(target, data);

        // Counts array elements, not vertices or bytes. For VertexDataTextured it is 7 per vertex.
        this.target = target;
        this.length = length;
        this.type = type;
        this.sizeInBytes = data.capacity();

    }

    /**
     * Create a GL_ARRAY_BUFFER VBO of GL_FLOAT data.
     *
     * @param vbo Vertex data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newArray(final float[] vbo) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, vbo);
    }

    /**
     * Create a GL_ARRAY_BUFFER VBO of GL_SHORT data.
     *
     * @param vbo Vertex data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newArray(final short[] vbo) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, vbo);
    }

    /**
     * Create a GL_ARRAY_BUFFER VBO of interleaved GL_FLOAT vertex and texture coordinate data.
     *
     * @param vbtx Vertex data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newArray(final VertexDataTextured[] vbtx) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, vbtx);
    }

    /**
     * Create a GL_ARRAY_BUFFER VBO of GL_UNSIGNED_SHORT data.
     *
     * @param vbo Vertex data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newUnsignedArray(final short[] vbo) throws OpenGLException {
        // GL_UNSIGNED_SHORT reads the same 16 bits as a Java short. An index of 40000 is stored as
        // (short)40000, which is -25536.
        return newUnsignedInstance(GLES20.GL_ARRAY_BUFFER, vbo);
    }

    /**
     * Create a GL_ELEMENT_ARRAY_BUFFER VBO of GL_FLOAT data.
     *
     * @param vbo Vertex data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newElementArray(final float[] vbo) throws OpenGLException {
        return newInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo);
    }

    /**
     * Create a GL_ELEMENT_ARRAY_BUFFER VBO of GL_SHORT index data.
     *
     * @param vbo Index data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newElementArray(final short[] vbo) throws OpenGLException {
        return newInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo);
    }

    /**
     * Create a GL_ELEMENT_ARRAY_BUFFER VBO of GL_UNSIGNED_SHORT index data.
     *
     * @param vbo Index data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newUnsignedElementArray(final short[] vbo) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo);
    }

    /**
     * @param target Usage
     * @param data Vertex data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newInstance(final int target, final float[] data) throws OpenGLException {

        // Float.SIZE is 32 bits, so each float takes 4 bytes.
        final ByteBuffer buffer = allocate(data.length, Float.SIZE);
        buffer.asFloatBuffer().put(data);
        buffer.position(0);

        return new VertexBufferObject(target, buffer, data.length, GLES20.GL_FLOAT);

    }

    /**
     * @param target Usage
     * @param data Vertex array
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newInstance(final int target, final short[] data) throws OpenGLException {

        return new VertexBufferObject(target, allocate(data), data.length, GLES20.GL_SHORT);

    }

    /**
     * Interleaved layout with a stride of 28 bytes. For example, 100 vertices give 700 floats and
     * 2800 bytes.
     */
    public static VertexBufferObject newInstance(final int target, final VertexDataTextured[] data) throws OpenGLException {
        // 7 floats per vertex: position xyz, texcoord1 xy, texcoord2 xy
        final int arrsize = 7 * data.length;
        final float[] datatr = new float[arrsize];
        int flatInd = 0;
        // i advances by 7 per vertex and flatInd by 1. Every entry needs vertex, texcoord1 and
        // texcoord2 set.
        for (int i = 0; i < datatr.length; ) {
            datatr[i++] = data[flatInd].vertex.getX();
            datatr[i++] = data[flatInd].vertex.getY();
            datatr[i++] = data[flatInd].vertex.getZ();
            datatr[i++] = data[flatInd].texcoord1.getX();
            datatr[i++] = data[flatInd].texcoord1.getY();
            datatr[i++] = data[flatInd].texcoord2.getX();
            datatr[i++] = data[flatInd].texcoord2.getY();
            flatInd++;
        }

        final ByteBuffer buffer = allocate(arrsize, Float.SIZE);

        buffer.asFloatBuffer().put(datatr);
        buffer.position(0);
        return new VertexBufferObject(target, buffer, arrsize, GLES20.GL_FLOAT);
    }

    /**
     * @param target Usage
     * @param data Vertex data
     * @return VertexBufferObject object
     */
    public static VertexBufferObject newUnsignedInstance(final int target, final short[] data) throws OpenGLException {
        return new VertexBufferObject(target, allocate(data), data.length, GLES20.GL_UNSIGNED_SHORT);
    }

    /**
     * Buffer Allocation in native byte order.
     *
     * @param length Number of elements
     * @param size   Bits per element
     * @return Buffer
     */
    public static ByteBuffer allocate(final int length, final int size) {
        // Converts bits to bytes: 32/8 is 4 for float and 16/8 is 2 for short.
        return allocate(length * (size / Byte.SIZE));
    }


    public void bind() {
        GLES20.glBindBuffer(target, bufferId);
    }

    public void close() {
        dispose(bufferId);
    }

    public void unbind() {
        GLES20.glBindBuffer(target, 0);
    }

    public int getBufferId() {
        return bufferId;
    }

    public int getLength() {
        return length;
    }

    /**
     * Get size (bytes) of this VBO.
     *
     * @return Total size
     */
    public int getSizeInBytes() {
        return sizeInBytes;
    }

    public int getTarget() {
        return target;
    }

    public int getType() {
        return type;
    }

    public void drawElements(final int mode) {
        // The count defaults to every stored element, starting at byte offset 0.
        this.drawElements(mode, this.length, 0);
    }

    public void drawElements(final int mode, final int count, final int offset) {
        // offset is a byte offset into the bound element array buffer. bind() must be called
        // before this.
        GLES20.glDrawElements(mode, count, type, offset);
    }

    /**
     * Draw a triangle.
     */
    public void drawTriangles() {
        this.drawElements(GLES20.GL_TRIANGLES);
    }

    /**
     * Allocate a direct byte buffer for OpenGL in native byte order.
     *
     * @param length Buffer length in bytes
     * @return Buffer
     */
    private static ByteBuffer allocate(final int length) {
        // GL reads native memory, so the buffer must be direct and in native byte order.
        return ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
    }

    /**
     * Copy short data into a native-order byte buffer.
     *
     * @param data Index data
     * @return Data
     */
    private static ByteBuffer allocate(final short[] data) {

        final ByteBuffer buffer = allocate(data.length, Short.SIZE);
        buffer.asShortBuffer().put(data);
        buffer.position(0);
        return buffer;

    }

    /**
     * Dispose.
     *
     * @param bufferIds buffer Id
     */
    private static void dispose(final int... bufferIds) {
        // Varargs lets a single ID or the array from newBuffer be passed.
        GLES20.glDeleteBuffers(bufferIds.length, bufferIds, 0);
    }

    /**
     * Create a Buffer object.
     *
     * @param target Storage destination
     * @param data   Storage data
     * @return Buffer Id
     */
    private static int newBuffer(final int target, final ByteBuffer data) throws OpenGLException {
        GLResult.cleanErrors();
        // glBufferData reads from the current position. The full capacity is uploaded, whatever
        // the limit is.
        data.position(0);

        final int[] bufferIds = new int[1];

        // Get buffer ID
        GLES20.glGenBuffers(1, bufferIds, 0);
        GLResult.checkNewObject(bufferIds[0], "glGenBuffers");

        try {
            // Save data
            GLES20.glBindBuffer(target, bufferIds[0]);
            GLES20.glBufferData(target, data.capacity(), data, GLES20.GL_STATIC_DRAW);
            // Unbinding keeps later buffer calls from writing into this object.
            GLES20.glBindBuffer(target, 0);

            return GLResult.checkResult(bufferIds[0], "glBufferData", target,
                    data.capacity(), GLES20.GL_STATIC_DRAW);

        } catch (OpenGLException ex) {
            // On any failure, including an Error, the generated name is deleted before the
            // exception is rethrown.
            dispose(bufferIds);
            throw ex;
        } catch (Error err) {
            dispose(bufferIds);
            throw err;
        }

    }

}
