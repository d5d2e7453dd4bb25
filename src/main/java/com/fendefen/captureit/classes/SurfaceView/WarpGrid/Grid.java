package com.fendefen.captureit.classes.SurfaceView.WarpGrid;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Mass-spring mesh. Points are indexed [column][row], and update applies every spring before
 * moving any point.
 */
public class Grid
{

   public PointMass[][] points;
    public ArrayList<GridLine> listLines = new ArrayList<GridLine>();
    public Spring[] springs;
    public int numCol=0;
    public int numRow=0;
    Vector3 distanceCheck = new Vector3();
    private static Vector3 forceVector = new Vector3();
    float lengthTest=0;




    /**
     * Initializes a new instance of the Grid object.
     * @param size The size of the grid.
     * @param meshSize The distance between points in the grid.
     */
    public Grid(Rect size, int meshSize)
    {
        ArrayList<Spring> springList = new ArrayList<Spring>();

        // Determine number of columns and rows based on supplied size and mesh resolution.
        numCol = (size.width() / meshSize) + 1;
        // The counts match the inclusive loops below. A width of 100 with meshSize 20 gives 6
        // columns (0, 20 ... 100). meshSize must be positive, since zero throws on division.
        numRow = (size.height() / meshSize) + 1;

		screenSize = new Vector3();
        screenSize.setX(size.right-size.left);
        screenSize.setY(size.bottom-size.top);

		// Initialize the 2D array of points.
		points = new PointMass[numCol][numRow];
        // Rest copies have inverse mass 0, so applied forces never move them and they act as fixed
        // anchors.
        PointMass[][] restPoints = new PointMass[numCol][numRow];


        int i=0, j=0;
        // i counts columns and j counts rows. i resets after each row so the fill matches the
        // [column][row] layout.
        for (float y=size.top; y <= size.bottom; y+=meshSize)
            {
                for (float x=size.left; x <= size.right; x+=meshSize)
                {
                    points[i][j] = new PointMass(new Vector3(x, y, 0.0f), 1);
                    restPoints[i][j] = new PointMass(new Vector3(x, y, 0.0f), 0);
                    i++;
                }
                j++;
                i = 0;
            }



        // Create springs: border points and every third inner point are anchored to their rest position,
        // and each point is connected to its left and upper neighbour.
        for (int y=0; y<numRow; y++)
        {
            for (int x=0; x<numCol; x++)
            {
                // Anchor springs start at zero length, so they stay slack until the point drifts.
                // Border anchors are much stiffer than the sparse inner ones.
                if (x == 0 || y == 0 || x == numCol - 1 || y == numRow - 1)
                {
                    springList.add(new Spring(restPoints[x][y], points[x][y], 0.1f, 0.1f));
                }
                else if (x % 3 == 0 && y % 3 == 0)
                {

                    springList.add(new Spring(restPoints[x][y], points[x][y], 0.002f, 0.02f));
                }

                // Linking only to the left and upper neighbour creates each edge exactly once.
                if (x > 0)
                {
                    springList.add(new Spring(points[x - 1][y], points[x][y], 0.31f, 0.002f));
                }
                if (y > 0)
                {
                    springList.add(new Spring(points[x][y - 1], points[x][y], 0.31f, 0.002f));
                }

            }
        }

        // Put all created springs in the springs array.
        springs = new Spring[springList.size()];
        springList.toArray(springs);


    }

    /**
     * Updates the grid, updating positions of all physical objects in the grid.
     * Must be called before rendering a snapshot of the grid for accurate display.
     */
    public void update()
    {
        // Springs only accumulate acceleration and positions change in the point loop, so every
        // spring sees the same state for the tick.
        for (Spring spring: springs) {
            spring.update();
        }

        for (int x=0; x < numCol; x++) {
            for (int y = 0; y < numRow; y++) {
                points[x][y].update();
            }
        }
    }

    /**
     * Applies an explosive force starting at a point.
     * @param force The magnitude of the explosion.
     * @param position The position to start the explosion from.
     * @param radius The radius of the explosion.
     */
   public void ApplyExplosiveForce(float force, Vector3 position, float radius)
    {
        // The push is the offset from position times 100 * force / (10000 + d²). Force 1 at
        // distance 100 gives a length of 0.5.
        for (int x=0; x < numCol; x++)
        {
            for (int y=0; y < numRow; y++)
            {
                PointMass point = points[x][y];
                float distanceSquared = position.distancesquared(point.position);

                // forceVector is static and applyForce scales it in place, so it is reset from the
                // point's position on every iteration.
                forceVector.setXYZ(point.position);
                if (distanceSquared < radius * radius)
                {

                    forceVector.subtractVectorInPlace(position);
                    forceVector.scale(100.0f * force);

                    forceVector.scale(1.0f / (10000 + distanceSquared));

                    point.applyForce(forceVector);
                    // This lowers the point's velocity factor for the current tick only, and
                    // several calls in one tick compound.
                    point.increaseDamping(0.6f);

                }

            }
        }
    }

    /**
     * Applies an implosive force starting at a point.
     * @param force The magnitude of the implosion.
     * @param position The position to start the implosion from.
     * @param radius The radius of the implosion.
     */
    public void ApplyImplosiveForce(float force, Vector3 position, float radius)
    {

        for (int x=0; x < numCol; x++)
        {
            for (int y=0; y < numRow; y++)
            {
                PointMass point = points[x][y];
                float distance = position.distancesquared(point.position);

                if (distance < radius * radius)
                {
                    // The pull points toward position, scaled by 10 * force / (100 + d²). Force 1
                    // at distance 10 gives a length of 0.5.
                    Vector3 forceVector = position.subtractVector(point.position);
                    forceVector.scale(10 * force);
                    forceVector.scale(1.0f / (100 + distance));
                    point.applyForce(forceVector);
                    point.increaseDamping(0.74f);

                }

            }
        }
    }

    /**
     * Applies a directed force starting at a point.
     * @param force The direction of the force.
     * @param position The position to start the force from.
     * @param radius The radius of the force.
     */
    public void ApplyDirectedForce(Vector3 force, Vector3 position, float radius)
    {

        for (int i=0; i < numCol; i++)
        {
            for (int j=0; j < numRow; j++)
            {
                PointMass point = points[i][j];
                float distanceSquared = position.distancesquared(point.position);

                if (distanceSquared < radius * radius)
                {
                    // Work on a copy so each point gets the force scaled only by its own distance.
                    Vector3 pointForce = new Vector3();
                    // applyForce scales its argument in place, so force itself must stay unchanged
                    // across points.
                    pointForce.setXYZ(force);
                    pointForce.scale(10f);
                    double distance = position.distance(point.position);
                    // The factor is 10 / (distance + 10): 1 at the centre and 0.1 at distance 90.
                    double a = 1.0f / (distance + 10);
                    pointForce.scale((float)a);
                    point.applyForce(pointForce);
                }
            }
        }
    }
    Vector3 A = new Vector3();
    Vector3 B = new Vector3();
    Vector3 C = new Vector3();
    Vector3 D = new Vector3();
    Vector3 left = new Vector3();
    Vector3 up = new Vector3();
    Vector3 p = new Vector3();
    Vector3 screenSize;

    /**
     * Adds perspective to a value based on its depth.
     * @param v The original coordinate value.
     * @return A new Vector3 that displays the vPoint in terms of perspective.
     */
    public Vector3 addPerspective(Vector3 v)
    {

        // Need position of screen center.
        float factor = ((v.getZ() + 2000) / 2000);

        // factor is (z + 2000) / 2000. z 0 gives 1, and z -1000 gives 0.5, which pulls the point
        // halfway to the centre.
        if (factor != 1)
        {
            Vector3 persp = new Vector3(v.getX(), v.getY(), 0);

            Vector3 center = new Vector3(screenSize.getX() * 0.5f, screenSize.getY() * 0.5f, screenSize.getZ() * 0.5f);
            persp.subtractVectorInPlace(center);

            persp.scale(factor);
            persp.addVector(center);
            return persp;
        }
        else
        {
            // This returns the caller's own vector, while the other branch returns a new one.
            return v;
        }

    }


}
