package com.velralio.view360.lib.util;

/**
 * One vertex with two texture coordinates, packed by VertexBufferObject in the order vertex,
 * texcoord1, texcoord2. The texture coordinates use x and y.
 */
public class VertexDataTextured {

    public final Coordinate vertex = new Coordinate();
    public final Coordinate texcoord1 = new Coordinate();
    public final Coordinate texcoord2 = new Coordinate();

    public static class Coordinate {
        private float x;
        private float y;
        private float z;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public float getZ() {
            return z;
        }

        public void setZ(float z) {
            this.z = z;
        }
    }
}
