package com.fendefen.captureit.classes.SurfaceView;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws triangleCoords as one line strip with a colour per vertex. Each vertex is six interleaved
 * floats: x, y, r, g, b, a.
 */
public class Lines {
    private final String vertexShaderCode =
        "uniform mat4 uMVPMatrix;" +
        "attribute vec4 vPosition;" +
        "attribute vec4 vInColour;" +
        "varying vec4 vOutColour;" +
        "void main() {" +
        "  vOutColour = vInColour;" +
        "  gl_Position = uMVPMatrix * vPosition;" +
        "}";

    private final String fragmentShaderCode =
        "precision mediump float;" +
        "uniform vec4 vColor;" +
        "varying vec4 vOutColour;" +
        "void main() {" +
        "  gl_FragColor = vOutColour;" +
        "}";

    private FloatBuffer vertexBuffer;

    private final int mProgram;

    private int mPositionHandle;
    private int mVertexColourHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;

    // Number of coordinates per vertex in this array
    static final int COORDS_PER_VERTEX = 2;
    static final int COLOURS_PER_VERTEX = 4;

    public int vertexCount;
    /**
     * The stride is 24 bytes, so both attributes step over a whole six-float vertex and read
     * vertex n from the same record.
     */
    private final int vertexStride = (COORDS_PER_VERTEX + COLOURS_PER_VERTEX) * 4; // 4 bytes per float

    public ByteBuffer bb;

    public float triangleCoords[] =
            {   // x, y     , r,g,b,a
                 0.0f,  0.0f, 0.22f, 0.28f, 0.25f, 0.7f,
                 1000f,  1000f, 0.22f, 0.28f, 0.25f, 0.7f};

    public Lines() {
        vertexCount = triangleCoords.length / (COLOURS_PER_VERTEX + COORDS_PER_VERTEX);   //6 as 2xy,4rgba
        // bb must hold the whole array, because draw copies all of triangleCoords into it.
        // Enlarging triangleCoords without reallocating bb overflows the buffer.
        bb = ByteBuffer.allocateDirect(triangleCoords.length * 4);    //float = 4bytesfloat
        // Native byte order is needed because GL reads the floats' raw bytes.
        bb.order(ByteOrder.nativeOrder());

        // prepare shaders and OpenGL program
        int vertexShader = MyGLRenderer.loadShader(
                GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = MyGLRenderer.loadShader(
                GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(mProgram);                  // creates OpenGL program executables

        mVertexColourHandle = GLES20.glGetAttribLocation(mProgram, "vInColour");
        // Enabled attribute arrays are context state, so enabling them here still holds when draw
        // runs.
        GLES20.glEnableVertexAttribArray(mVertexColourHandle);

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);
    }

    public void draw(float[] mvpMatrix) {
        vertexCount = triangleCoords.length / (COLOURS_PER_VERTEX + COORDS_PER_VERTEX);   //6 as 2xy,4rgba

        // A fresh view starts at position 0, so the put rewrites the vertices from the start on
        // every draw.
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(triangleCoords);
        // Each pointer is taken from the buffer's current position. Colour therefore starts two
        // floats in, after x and y, and the position is reset to 0 before the position attribute
        // is set.
        vertexBuffer.position(COORDS_PER_VERTEX);
        GLES20.glVertexAttribPointer(mVertexColourHandle, COLOURS_PER_VERTEX,
                GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        vertexBuffer.position(0);

        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(
                mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // Draw the lines
        GLES20.glLineWidth(4f);
        // With the default data, 12 floats / 6 gives 2 vertices: one segment from (0,0) to
        // (1000,1000).
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexCount);
    }
}
