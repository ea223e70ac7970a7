package com.velralio.view360.lib.opengl;

/**
 * Thrown when an OpenGL object can not be created or a GL call reports an error.
 */
public class OpenGLException extends Exception {

    public OpenGLException(String message) {
        super(message);
    }
}
