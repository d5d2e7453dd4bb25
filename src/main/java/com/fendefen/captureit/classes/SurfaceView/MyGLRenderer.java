/*
 * Renders a deforming grid as line segments on a GLSurfaceView. Once the surface exists it builds
 * a LinesTest. Once the size is known it sizes that object's vertex array, builds a Grid covering
 * the screen plus a 150-pixel margin, and sets a pixel-space orthographic camera. Each frame it
 * advances the grid, rebuilds the vertex list from the grid's perspective-adjusted points, and
 * draws that many vertices. Each callback relies on objects made by the one before it: lines
 * before setGrid, testGrid before onDrawFrame.
 */
package com.fendefen.captureit.classes.SurfaceView;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.fendefen.captureit.classes.SurfaceView.WarpGrid.Grid;
import com.fendefen.captureit.classes.SurfaceView.WarpGrid.Vector3;
import com.fendefen.captureit.helpers.MyApplication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLRenderer implements GLSurfaceView.Renderer {
    public Grid testGrid;
    public LinesTest lines;

    // mMVPMatrix is an abbreviation for "Model View Projection Matrix"
    private final float[] mMVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    /**
     * The write index used by addPoint, reset by generatelines, and after each rebuild the vertex
     * count passed to draw.
     */
    int vertexCounter;

    private int viewportWidth = 0;
    private int viewportHeight = 0;

    /**
     * Scratch vectors shared by generatelines; mid and distanceCheck are overwritten for every
     * point, which works because addPoint copies their coordinates into the array at once.
     */
    private static Vector3 distanceCheck = new Vector3();
    private static Vector3 A = new Vector3();
    private static Vector3 B = new Vector3();
    private static Vector3 C = new Vector3();
    private static Vector3 D = new Vector3();
    private static Vector3 left = new Vector3();
    private static Vector3 up = new Vector3();
    private static Vector3 p = new Vector3();
    private static Vector3 mid = new Vector3();

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Set the background frame color
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        if (MyApplication.SFX) {
            lines = new LinesTest();
        }
    }

    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        testGrid.update();
        generatelines();

        lines.draw(mMVPMatrix, vertexCounter);
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        viewportWidth = width;
        viewportHeight = height;
        setGrid(width, height);

        // With bottom at height and top at 0, y points down and one unit is one pixel from the
        // top-left corner. The camera at z=30 looking at the origin puts z=0 vertices 30 units
        // away, inside the near 1 to far 1000 range.
        Matrix.orthoM(mProjectionMatrix, 0, 0, width, height, 0, //left,right,bottom,top,near,far
                1, 1000);
        Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, 30f, 0f, 0f, 0.0f, 0f, 1f, 0.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
    }

    public void setGrid(int width, int height) {
        // Integer arithmetic; e.g. 800x1280 gives 1024000 / 40 / 40 = 640, and sqrt gives 25.29,
        // truncated to 25.
        int screenSpacing = (int) Math.sqrt((width * height) / 40 / 40);
        Rect testRect = new Rect(-150, -150, width + 150, height + 150);

        int gridSpacing = screenSpacing;

        int numCol = (testRect.width() / gridSpacing) + 1;
        int numRow = (testRect.height() / gridSpacing) + 1;
        // Each point adds at most five segments: two halves of a split horizontal edge, one
        // vertical edge and two inner ones. For 800x1280 the margin rect is 1100x1580, so 45
        // columns by 64 rows give 14400 lines and 86400 floats.
        int maxLines = numCol * numRow * 5;
        // two vertices of three floats per line
        lines.triangleCoords = new float[maxLines * 6];
        // Reallocated together with the array, because draw puts the whole array into bb.
        lines.bb = ByteBuffer.allocateDirect(lines.triangleCoords.length * 4);    //float = 4bytesfloat
        lines.bb.order(ByteOrder.nativeOrder());
        testGrid = new Grid(testRect, gridSpacing);
    }

    public void generatelines() {

        vertexCounter = 0;

        // Row 0 is never read, and column 0 is read only as the outer control point A; each point
        // joins itself to its left and upper neighbours.
        for (int y = 1; y < testGrid.numRow; y++) {
            for (int x = 1; x < testGrid.numCol; x++) {
                p = testGrid.addPerspective(testGrid.points[x][y].position);

                if (x > 1) {
                    left = testGrid.addPerspective(testGrid.points[x - 1][y].position);

                    distanceCheck.setXYZ(left.getX(), left.getY(), 0);
                    // Catmull-Rom midpoint between left and p, compared with the straight midpoint
                    int guardianPoint = Math.min((x + 1), testGrid.numCol - 1);

                    A = testGrid.addPerspective(testGrid.points[x - 2][y].position);
                    B = left;
                    C = p;
                    D = testGrid.addPerspective(testGrid.points[guardianPoint][y].position);

                    mid.setX(mid.CatmullRom(A.getX(), B.getX(), C.getX(), D.getX(), 0.5f));
                    mid.setY(mid.CatmullRom(A.getY(), B.getY(), C.getY(), D.getY(), 0.5f));
                    mid.setZ(0);

                    // Starting from left, adding p and scaling by 0.5 gives the straight midpoint
                    // that mid is compared against.
                    distanceCheck.addVector(p);
                    distanceCheck.scale(0.5f);

                    float lengthTest = mid.distancesquared(distanceCheck);

                    // A squared distance above 1 means the curve bends more than one unit off the
                    // chord, so the edge is drawn as two segments through the curve midpoint;
                    // otherwise one straight segment.
                    if (lengthTest > 1f) {
                        addLine(left, mid);
                        addLine(mid, p);
                    } else if (lengthTest > 10f) {

                        Vector3 leftMid = new Vector3();

                        leftMid.setX(leftMid.CatmullRom(A.getX(), B.getX(), mid.getX(), C.getX(), 0.5f));
                        leftMid.setY(leftMid.CatmullRom(A.getY(), B.getY(), mid.getY(), C.getY(), 0.5f));
                        leftMid.setZ(0);

                        Vector3 rightMid = new Vector3();

                        rightMid.setX(rightMid.CatmullRom(B.getX(), mid.getX(), C.getX(), D.getX(), 0.5f));
                        rightMid.setY(rightMid.CatmullRom(B.getY(), mid.getY(), C.getY(), D.getY(), 0.5f));
                        rightMid.setZ(0);
                        addLine(left, leftMid);
                        addLine(leftMid, mid);
                        addLine(mid, rightMid);
                        addLine(rightMid, p);
                    } else {
                        addLine(left, p);
                    }
                }
                if (y > 1) {
                    up = testGrid.addPerspective(testGrid.points[x][y - 1].position);
                    addLine(up, p);
                }

                // A full cell with corners upLeft, up, left and p gets four more vertices, two
                // segments pairing the XYZpoint results at 0.5 for upLeft–up with left–p and for
                // upLeft–left with up–p.
                if (x > 1 && y > 1) {
                    Vector3 upLeft = testGrid.addPerspective(testGrid.points[x - 1][y - 1].position);
                    addPoint(upLeft.XYZpoint(up, 0.5f));
                    addPoint(left.XYZpoint(p, 0.5f));
                    addPoint(upLeft.XYZpoint(left, 0.5f));
                    addPoint(up.XYZpoint(p, 0.5f));
                }
            }
        }
    }

    /**
     * Two consecutive vertices make one GL_LINES segment, so vertices must always be added in
     * pairs to keep later segments aligned.
     */
    public void addLine(Vector3 from, Vector3 to) {
        addPoint(from);
        addPoint(to);
    }

    /**
     * Writes x and y at vertexCounter * 3 with z forced to 0; going past triangleCoords.length / 3
     * vertices throws ArrayIndexOutOfBoundsException, so setGrid's capacity must cover the grid.
     */
    public void addPoint(Vector3 points) {
        lines.triangleCoords[vertexCounter * 3] = points.getX();
        lines.triangleCoords[vertexCounter * 3 + 1] = points.getY();
        lines.triangleCoords[vertexCounter * 3 + 2] = 0f;
        vertexCounter++;
    }

    /**
     * Shared by the Lines and LinesTest constructors; returns the handle from glCreateShader after
     * compiling, for the caller to attach to a program.
     */
    public static int loadShader(int type, String shaderCode) {

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }
}
