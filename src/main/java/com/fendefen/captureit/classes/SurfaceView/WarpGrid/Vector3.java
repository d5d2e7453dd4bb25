/*
 * Mutable three-component float vector used by the warp grid physics. Most operations (scale,
 * addVector, subtractVectorInPlace, setXYZ) change this vector in place so instances can be
 * reused; subtractVector instead allocates a new result.
 */
package com.fendefen.captureit.classes.SurfaceView.WarpGrid;

public class Vector3
{
    private float X, Y, Z;
    public float getX() {
        return X;
    }
    public void setX(float X) {
        this.X = X;
    }
    public float getY() {
        return Y;
    }
    public void setY(float Y) {
        this.Y = Y;
    }
    public float getZ() {
        return Z;
    }
    public void setZ(float Z) {
        this.Z = Z;
    }
    public void setXYZ(float x, float y, float z)
    {
        X = x;
        Y = y;
        Z = z;
    }

    public Vector3()
    {
        X = 0.0f;
        Y = 0.0f;
        Z = 0.0f;

    }
    public Vector3(float _x, float _y, float _z)
    {
        X = _x;
        Y = _y;
        Z = _z;
    }

    public float magnitudesquared()
    {
        return this.dot(this);
    }

    /**
     * Square root of the float dot product with itself, widened to double.
     */
    public double magnitude()
    {

        return Math.sqrt(magnitudesquared());
    }

    public float dot(Vector3 other)
    {
        return this.X * other.getX() + this.Y * other.getY() + this.Z * other.getZ();
    }
    public void scale(float other)
    {

        X = X * other;
        Y = Y * other;
        Z = Z * other;
    }
    public void addVector(Vector3 other)
    {

        X = X + other.X;
        Y = Y + other.Y;
        Z = Z + other.Z;
    }
    /**
     * Returns a new vector and leaves both operands unchanged, unlike subtractVectorInPlace.
     */
    public Vector3 subtractVector(Vector3 other)
    {

        return new Vector3(X - other.X, Y - other.Y, Z - other.Z);
    }
    public void subtractVectorInPlace(Vector3 other)
    {

        X = X - other.X;
        Y = Y - other.Y;
        Z = Z - other.Z;
    }
    public void setXYZ(Vector3 other)
    {

        X = other.getX();
        Y = other.getY();
        Z = other.getZ();
    }
    public float distancesquared(Vector3 other)
    {
        float A = this.getX() - other.getX();
        float B = this.getY() - other.getY();
        float C = this.getZ() - other.getZ();
        A = A*A;
        B = B*B;
        C = C*C;
        return A+B+C;
    }
    /**
     * Same sum of squares as distancesquared, then rooted as a double.
     */
    public double distance(Vector3 other)
    {
        float A = this.getX() - other.getX();
        float B = this.getY() - other.getY();
        float C = this.getZ() - other.getZ();
        A = A*A;
        B = B*B;
        C = C*C;
        return Math.sqrt(A+B+C);
    }


    /**
     * Interpolates one scalar on a Catmull-Rom curve through p1 and p2, with p0 and p3 as
     * neighbours; the vector's own fields are not read. At t=0 it returns p1 and at t=1 it returns
     * p2.
     */
    public float CatmullRom(float p0, float p1, float p2, float p3, float t)
    {

        return 0.5f * ( (2 * p1) + (p2 - p0) * t + (2*p0 - 5*p1 + 4*p2 - p3) * t*t + (3*p1 - p0 - 3*p2 + p3) * t*t*t);
    }

    /**
     * Shared by every Vector3 as the result of XYZpoint, so each call overwrites the vector the
     * previous call returned.
     */
    private static Vector3 temp = new Vector3();
    /**
     * For X and Y, adds factorFromThis times the absolute gap to the smaller coordinate, so the
     * fraction is measured from the lower value, not always from this: this.x=10, end.x=4 and
     * factor 0.25 give 4 + 6*0.25 = 5.5. Z is always zeroed.
     */
    public Vector3 XYZpoint(Vector3 end, float factorFromThis)
    {
        temp.setXYZ(0, 0, 0);
        temp.X = Math.abs(this.getX() - end.getX());
        temp.Y = Math.abs(this.getY() - end.getY());
        temp.Z = Math.abs(this.getZ() - end.getZ());

        temp.scale(factorFromThis);

        if (this.getX() < end.getX())
        {
            temp.X += this.getX();
        }
        else
        {
            temp.X += end.getX();
        }

        if (this.getY() < end.getY())
        {
            temp.Y += this.getY();
        }
        else
        {
            temp.Y += end.getY();
        }
        temp.Z = 0;
        return temp;



    }

}
