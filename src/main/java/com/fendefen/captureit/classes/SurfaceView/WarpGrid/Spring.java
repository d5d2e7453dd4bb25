package com.fendefen.captureit.classes.SurfaceView.WarpGrid;

/**
 * Pulls the ends together only when stretched beyond targetLength, and never pushes them apart.
 */
public class Spring
{
    public PointMass end1;
    public PointMass end2;
    public float stiffness;
    public float damping;
    public float targetLength;
    /**
     * All springs share these scratch vectors, so updates must not run concurrently.
     */
    public static Vector3 tempdXY = new Vector3();
    public static Vector3 tempdv = new Vector3();

    /**
     * Initializes a new spring.
     * @param end1 One end of the spring.
     * @param end2 The other end of the spring.
     * @param stiffness The stiffness of the spring.
     * @param damping The spring's damping.
     */
    public Spring(PointMass end1, PointMass end2, float stiffness, float damping)
    {
        this.end1 = end1;
        this.end2 = end2;
        this.stiffness = stiffness;
        this.damping = damping;

        // Using 95% of the start distance keeps the mesh under tension, so meshSize 20 gives 19.
        this.targetLength = (float)end1.position.distance(end2.position) * 0.95f;
    }

    /**
     * A single update of the spring simulation, called by the grid.
     */
    public void update()
    {
        tempdXY.setXYZ(end1.position);
        tempdv.setXYZ(end2.velocity);

        tempdXY.subtractVectorInPlace(end2.position);
        float x = (float)tempdXY.magnitude();

        // This also returns when both ends coincide, so the division by x never sees zero.
        if (x <= targetLength)
        {
            return;
        }
        // The force is the unit direction times the stretch. Distance 20, target 19 and stiffness
        // 0.31 give 0.31 before damping.
        tempdXY.scale(1/x);
        tempdXY.scale((x - targetLength));
        tempdv.subtractVectorInPlace(end1.velocity);

        tempdXY.scale(this.stiffness);
        tempdv.scale(this.damping);

        tempdXY.subtractVectorInPlace(tempdv);

        // applyForce scales tempdXY by end2's inverse mass first, so end1's force depends on it.
        // In Grid, end2 always has inverse mass 1.
        end2.applyForce(tempdXY);

        tempdXY.scale(-1.0f);
        end1.applyForce(tempdXY);

    }




}
