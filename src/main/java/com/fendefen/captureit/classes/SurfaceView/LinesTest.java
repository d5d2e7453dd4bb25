/*
 * Draws a batch of separate line segments in one flat colour with OpenGL ES 2.0. The constructor
 * compiles and links a shader pair and looks up attribute and uniform locations. A caller then
 * replaces triangleCoords and bb with arrays sized for its data, and calls draw each frame with
 * how many vertices of triangleCoords are filled. draw copies the whole array into the direct
 * buffer, binds it as three-float positions, sets the colour, additive blending and the MVP
 * matrix, and issues GL_LINES.
 */
package com.fendefen.captureit.classes.SurfaceView;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class LinesTest {
    private final String vertexShaderCode =
        "uniform mat4 uMVPMatrix;" +
        "attribute vec4 vPosition;" +
        "void main() {" +
        "  gl_Position = uMVPMatrix * vPosition;" +
        "}";
    private final String fragmentShaderCode =
        "precision mediump float;" +
        "uniform vec4 vColor;" +
        "void main() {" +
        "  gl_FragColor = vColor;" +
        "}";

    private FloatBuffer vertexBuffer;
    private final int mProgram;
    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;
    private int mVertexColourHandle;
    // number of coordinates per vertex in this array
    static final int COORDS_PER_VERTEX = 3;
    static final int COLOURS_PER_VERTEX = 4;
    public int vertexCount;
    /**
     * The stride covers only the three position floats, so the buffer holds tightly packed xyz
     * triples; colour comes from the vColor uniform, not from each vertex.
     */
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float
    public ByteBuffer bb;
    /**
     * The default holds seven floats, so the constructor's integer division gives vertexCount 7 /
     * 3 = 2 and the trailing float is never read as a vertex.
     */
    public float triangleCoords[] =
            {
                    0.0f, 0.0f, 0.0f,
                    110.0f, 110.0f, 0.0f,
                    1f
            };

    public LinesTest() {
        vertexCount = triangleCoords.length / COORDS_PER_VERTEX;
        // Direct, native-order memory is what glVertexAttribPointer reads from; whoever replaces
        // triangleCoords must reallocate bb to at least the same byte length, or put in draw
        // throws BufferOverflowException.
        bb = ByteBuffer.allocateDirect(triangleCoords.length * 4);    //float = 4bytesfloat
        bb.order(ByteOrder.nativeOrder());

        // prepare shaders and OpenGL program
        int vertexShader = MyGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = MyGLRenderer.loadShader( GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(mProgram);                  // creates OpenGL program executables

        mVertexColourHandle = GLES20.glGetAttribLocation(mProgram, "vInColour");
        GLES20.glEnableVertexAttribArray(mVertexColourHandle);

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
    }
    /**
     * Consecutive pairs of vertices form segments under GL_LINES, so vertexCounter should be even;
     * vertices beyond it are still uploaded but not drawn.
     */
    public void draw(float[] mvpMatrix, int vertexCounter) {
        vertexCount = vertexCounter;
        vertexBuffer = bb.asFloatBuffer();
        // asFloatBuffer gives a fresh view starting at position 0, so put overwrites from the
        // start; the rewind below is needed because put leaves the position at the end, and the
        // attribute pointer reads from the current position.
        vertexBuffer.put(triangleCoords);
        vertexBuffer.position(0);

        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(
                mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);

        GLES20.glUniform4fv(mColorHandle, 1, new float[]{0.02f, 0.02f, 0.26f, 1.0f}, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE, GL_ONE adds each fragment's colour to the framebuffer, so overlapping segments
        // add up to brighter pixels.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glLineWidth(3f);
        // Draw the lines
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);
    }
}
