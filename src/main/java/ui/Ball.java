/*
 * Marks the vertices near a click on a model with small red spheres. click removes the previous
 * markers, asks the picked model for nearby vertices, and attaches one Ball per vertex under the
 * model's vehicle, keeping each Ball in the static balls list so the next click can detach them.
 * Every Ball shares one static triangle mesh that is built lazily by the first ball to get a
 * visual. Each Ball builds its own Visual, Appearance and Transformable once and then reuses them.
 */
package ui;

import edu.cmu.cs.stage3.alice.scenegraph.Appearance;
import edu.cmu.cs.stage3.alice.scenegraph.Color;
import edu.cmu.cs.stage3.alice.scenegraph.FillingStyle;
import edu.cmu.cs.stage3.alice.scenegraph.IndexedTriangleArray;
import edu.cmu.cs.stage3.alice.scenegraph.ShadingStyle;
import edu.cmu.cs.stage3.alice.scenegraph.Transformable;
import edu.cmu.cs.stage3.alice.scenegraph.Vertex3d;
import edu.cmu.cs.stage3.alice.scenegraph.Visual;
import edu.cmu.cs.stage3.math.Vector3;

import java.awt.Point;
import java.util.Vector;

import javax.vecmath.Vector3d;

public class Ball {
    Vector3 position;
    final double RADIUS = 0.02;
    Color COLOR = new Color(0.8, 0.1, 0.1, 1.0);

    Ball(Vector3 pos) {
        position = pos;
    }

    /**
     * Clearing first means only the markers from the latest click stay in the scene.
     */
    public static void click(Point p, Model pickedModel) {
        delete_balls();

        Vector vs =
            pickedModel.pick_nearby_vertices(p);
        for (int i = 0; i < vs.size(); i++) {
            Vector3 v = (Vector3)vs.elementAt(i);
            Ball b = new Ball(v);
            b.addToScenegraph(pickedModel.modelVehicle);
            balls.addElement(b);
        }
    }

    /**
     * This list is static, so it holds the markers of every model together.
     */
    public static Vector balls = new Vector();

    Transformable ballVehicle;
    Visual ballVisual;
    Appearance ballAppearance;
    Transformable scene;
    public static IndexedTriangleArray ballITA;


    public static void delete_balls() {
        for (int i = 0; i < balls.size(); i++) {
            Ball b = (Ball)balls.elementAt(i);
            b.delete();
        }
        // The list is replaced rather than emptied, after each ball has been detached from its
        // parent.
        balls = new Vector();
    }

    /**
     * There is no null check here, unlike removeFromScenegraph; balls added through click always
     * have a vehicle by this point.
     */
    public void delete() {
        ballVehicle.setParent(null);
    }

    public void removeFromScenegraph() {
        if (ballVehicle != null)
            ballVehicle.setParent(null);
    }

    public void addToScenegraph(Transformable parent) {
        scene = parent;

        // The visual and vehicle are created only on the first add, so a later add just re-parents
        // and moves the same objects.
        if (ballVehicle == null) {
            createBallVisual(position);
            ballVehicle = new Transformable();
            ballVisual.setParent(ballVehicle);
        }
        ballVehicle.setParent(parent);
        ballVehicle.setPosition(position, parent);
    }

    public Transformable getVehicle() {
        return ballVehicle;
    }

    public void createBallVisual(Vector3 pos) {
        ballVisual = new Visual();
        ballAppearance = new Appearance();
        ballVisual.setFrontFacingAppearance(ballAppearance);
        ballAppearance.setFillingStyle(FillingStyle.SOLID);
        ballAppearance.setShadingStyle(ShadingStyle.SMOOTH);
        setGeometry(RADIUS);
    }

    public void setGeometry(double radius) {
        // Because the mesh is shared and built only once, the radius passed by later balls has no
        // effect on the geometry.
        if (ballITA == null)
            ballITA = createITA(radius);
        ballVisual.setGeometry(ballITA);
        ballAppearance.setDiffuseColor(COLOR);
    }

    public IndexedTriangleArray createITA(double radius) {
        ballITA = new IndexedTriangleArray();

        Vector3d center = new Vector3d(0.0, 0.0, 0.0);
        Vector3d nv = new Vector3d(0.0, 0.0, 0.0);

        // two poles plus three rings of eight vertices
        Vertex3d[] ballVertices = new Vertex3d[2 + 8 * 3];
        int n = 0;
        for (int y = 0; y < 5; y++) {
            // yangle steps through 0, 45, 90, 135 and 180 degrees for y = 0 to 4. The ends give
            // the poles (0, radius, 0) and (0, -radius, 0), and y = 1 to 3 give the three rings.
            double yangle = 2 * Math.PI * y / 8;
            double yradius = radius * Math.cos(yangle);
            double xradius = radius * Math.sin(yangle);
            if (y == 0 || y == 4) {
                int i = n++;
                ballVertices[i] = new Vertex3d(19);
                Vector3d v = new Vector3d(0, yradius, 0);
                ballVertices[i].position.set(v);
                // The centre is the origin, so each normal is just the normalized position,
                // pointing straight out of the sphere.
                nv.sub(v, center);
                nv.normalize();
                ballVertices[i].normal.set(nv);
            } else {
                for (int x = 0; x < 8; x++) {
                    double xangle = 2 * Math.PI * x / 8;
                    int i = n++;
                    ballVertices[i] = new Vertex3d(19);
                    Vector3d v =
                        new Vector3d(xradius * Math.cos(xangle), yradius, xradius * Math.sin(xangle));
                    ballVertices[i].position.set(v);
                    nv.sub(v, center);
                    nv.normalize();
                    ballVertices[i].normal.set(nv);
                }
            }
        }

        // The vertex order is index 0 for the top pole, 1-8, 9-16 and 17-24 for the rings, and 25
        // for the bottom pole. There are 48 cap indices (16 triangles) and 96 band indices (2
        // bands of 8 quads, each split into 2 triangles), for 144 in all.
        int[] ballIndices = new int[2 * 8 * 3 + 2 * 8 * 6];
        n = 0;
        // Util.mod wraps x + 1 back to 0 at x = 7, closing each fan. For example, the last bottom
        // triangle is 24, 17, 25.
        for (int x = 0; x < 8; x++) {
            ballIndices[n++] = 17 + x;
            ballIndices[n++] = 17 + Util.mod(x + 1, 8);
            ballIndices[n++] = 25;

            ballIndices[n++] = 1 + x;
            ballIndices[n++] = 0;
            ballIndices[n++] = 1 + Util.mod(x + 1, 8);
        }
        // Each band joins ring y to ring y + 1. For y = 0 and x = 7 the two triangles are 8, 1, 16
        // and 16, 1, 9.
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 8; x++) {
                ballIndices[n++] = 1 + y * 8 + x;
                ballIndices[n++] = 1 + y * 8 + Util.mod(x + 1, 8);
                ballIndices[n++] = 1 + y * 8 + x + 8;

                ballIndices[n++] = 1 + y * 8 + x + 8;
                ballIndices[n++] = 1 + y * 8 + Util.mod(x + 1, 8);
                ballIndices[n++] = 1 + y * 8 + Util.mod(x + 1, 8) + 8;
            }
        }

        ballITA.setVertices(ballVertices);
        ballITA.setIndices(ballIndices);

        return ballITA;
    }
}
