package com.fendefen.captureit.classes.SurfaceView.WarpGrid;

/**
 * Inverse mass 0 makes a point immovable, because every applied force is scaled to zero.
 */
public class PointMass
{
    public Vector3 position;
    public float inverseMass;
    public Vector3 velocity;
    private Vector3 acceleration;
    private float damping = 0.61f;
    /**
     * Initializes a new instance of the PointMass object.
     * @param _position The position of the point mass.
     * @param _inverseMass The inverse masss of the point mass.
     */
    public PointMass(Vector3 _position, float _inverseMass)
    {
        this.position = _position;
        this.inverseMass = _inverseMass;

        velocity = new Vector3();
        acceleration = new Vector3();
    }

    /**
     * Applies a force to the point mass.
     * @param force The force to apply.
     */
    public void applyForce(Vector3 force)
    {
        // This scales the caller's vector in place, so callers that reuse it must reset it.
        force.scale(this.inverseMass);
        acceleration.addVector(force);
    }

    /**
     * Increases damping by some extra amount.
     * @param factor The factor to increase damping by.
     */
    public void increaseDamping(float factor)
    {
        damping *= factor;
    }

    /**
     * A tick in the physics simulation, called by the grid.
     */
    public void update()
    {
        velocity.addVector(acceleration);
        position.addVector(velocity);

        acceleration.setXYZ(0,0,0);

        // Speeds below about 0.045 are snapped to zero so the grid comes to rest.
        if (velocity.magnitudesquared() < 0.002f)
        {
            velocity.setXYZ(0,0,0);
        }

        velocity.scale(damping);

        // Extra damping from increaseDamping therefore lasts a single tick.
        damping = 0.61f;
    }
}
