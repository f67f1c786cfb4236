/*
 * Wraps a teddy Polyhedron and mirrors it into an Alice scenegraph chain: a Transformable vehicle,
 * a Visual, and an IndexedTriangleArray with an Appearance. A model is built from a freehand
 * stroke (cleaned, projected onto the z = 0 plane, centred, then inflated), from a polyhedron,
 * from another model, or from raw vertex and index arrays. The editing methods run a teddy
 * algorithm on the polyhedron and then call update(), which rebuilds the triangles from the
 * patches, the control curves and the appearance. Models form a tree through parentModel and
 * childrenModels, with child vehicles parented under the parent's vehicle, and merge folds a
 * child's mesh into its parent. Picking and remeshing reach the view through the inner TmpCamera,
 * which answers teddy's projection queries from the shared JaliceTeddy frame relative to this
 * model's vehicle.
 */
package ui;

import edu.cmu.cs.stage3.alice.scenegraph.Appearance;
import edu.cmu.cs.stage3.alice.scenegraph.Color;
import edu.cmu.cs.stage3.alice.scenegraph.Container;
import edu.cmu.cs.stage3.alice.scenegraph.FillingStyle;
import edu.cmu.cs.stage3.alice.scenegraph.IndexedTriangleArray;
import edu.cmu.cs.stage3.alice.scenegraph.OrthographicCamera;
import edu.cmu.cs.stage3.alice.scenegraph.Scene;
import edu.cmu.cs.stage3.alice.scenegraph.ShadingStyle;
import edu.cmu.cs.stage3.alice.scenegraph.TextureMap;
import edu.cmu.cs.stage3.alice.scenegraph.Transformable;
import edu.cmu.cs.stage3.alice.scenegraph.Vertex3d;
import edu.cmu.cs.stage3.alice.scenegraph.Visual;
import edu.cmu.cs.stage3.math.Matrix44;
import edu.cmu.cs.stage3.math.Vector3;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import teddy.CameraInterface;
import teddy.CleanStroke;
import teddy.Cut;
import teddy.Face;
import teddy.Inflation;
import teddy.LaplacianCut;
import teddy.LaplacianExtrusion;
import teddy.LaplacianRemesh;
import teddy.Patch;
import teddy.Polyhedron;
import teddy.SurfacePath;
import teddy.SurroundingSurfacePath;
import teddy.UpdateSeamNetwork;
import teddy.Vector2;
import teddy.Vertex;
import teddy.Vertex2D;

public class Model {
    //------------------------------  constants  --------------------------------------------------
    public static final edu.cmu.cs.stage3.alice.scenegraph.Color BODY_COLOR = JaliceFrame.BODY_COLOR;
    /**
     * Colours are taken from JaliceFrame so the model and the frame share one palette; WHITE is
     * used only while the curvature texture is shown.
     */
    public static final edu.cmu.cs.stage3.alice.scenegraph.Color WIREFRAME_COLOR = JaliceFrame.WIREFRAME_COLOR;
    public static final edu.cmu.cs.stage3.alice.scenegraph.Color ACTIVE_COLOR = JaliceFrame.ACTIVE_COLOR;
    public static final edu.cmu.cs.stage3.alice.scenegraph.Color WHITE = edu.cmu.cs.stage3.alice.scenegraph.Color.WHITE;

    public boolean AUTO_REMESH = true;

    //-----------------------------  3D internal model  -------------------------------------------

    Polyhedron polyhedron;

    int id;

    boolean symmetric = false;

    //-----------------  constructors that takes a stroke  --------------------------

    Vector stroke;

    /**
     * Order matters: screen_coords_to_model_coords sets center, which the vehicle is then moved
     * to, and the polyhedron must exist before init rebuilds the visual.
     */
    Model (Vector _stroke, Scene scene) {
        // Scene is passed as the Container, so the new vehicle hangs directly under the scene.
        this (scene);
        _stroke = CleanStroke.clean (_stroke, 30, 60, true);
        stroke = screen_coords_to_model_coords (_stroke);
        //inflate
        polyhedron = Inflation.generate (stroke);
        modelVehicle.setPosition (center, scene);
        init ();
    }

    public void init () {
        update ();
    }

    Model (Container parent) {
        // Two triangles covering the square from -1 to +1 in x and y at z = 0.
        model_data = new int [][] {
                {-1, -1, 0},
                {-1, +1, 0},
                {+1, -1, 0},
                {-1, +1, 0},
                {+1, +1, 0},
                {+1, -1, 0}
        };
        deleted = false;
        updateControlCurves_position_only = false;
        curves = new ArrayList ();
        modelVehicle = new Transformable ();
        modelVehicle.setParent (parent);
        modelVisual = new Visual ();
        modelVisual.setParent (modelVehicle);
        modelITA = new IndexedTriangleArray ();
        modelVisual.setGeometry (modelITA);
        modelAppearance = new Appearance ();
        modelVisual.setFrontFacingAppearance (modelAppearance);
        // The gradient image is static, built once by the first model and then shared by every
        // later model's texture map; it needs JaliceTeddy.jaliceFrame to exist.
        if (texture_image == null) {
            generate_texture_image ();
        }
        modelTexture = new TextureMap ();
        modelTexture.setImage (texture_image);
        modelAppearance.setDiffuseColorMap (modelTexture);
        modelAppearance.setDiffuseColor (BODY_COLOR);
        // These wireframe and unshaded settings only hold until setStyle runs at the end of
        // update.
        modelAppearance.setFillingStyle (FillingStyle.WIREFRAME);
        modelAppearance.setShadingStyle (ShadingStyle.NONE);
    }

    static Image texture_image;

    /**
     * Fills 256 horizontal rows with a colour ramp: red to green over rows 0 to 127, green to blue
     * over rows 128 to 255. Each half eases with the cubic -2t³+3t²; for row 64, t = 0.5 stays 0.5
     * and the colour is (127, 128, 0).
     */
    static void generate_texture_image () {
        texture_image = JaliceTeddy.jaliceFrame.awtComponent.createImage (256, 256);
        Graphics g = texture_image.getGraphics ();
        for (int i=0; i<256; i++) {
            if (i < 128) {
                double t = i/128.0;
                t = -2.0 * t * t *t + 3.0 * t * t;
                g.setColor (new java.awt.Color ((int)(255.0-t*256.0), (int)(t*256.0), 0));
            } else {
                double t = (i-128.0)/128.0;
                t = -2.0 * t * t *t + 3.0 * t * t;
                g.setColor (new java.awt.Color (0, (int)(255.0-t*256.0), (int)(t*256.0)));
            }
            g.drawLine (0, i, 256, i);
        }
        g.dispose ();
    }

    //-----------------  constructors that takes a polyhedron  --------------------------

    Model (Polyhedron newPolyhedron, Model parentModel) {
        // Delegating to the Container constructor puts this model's vehicle under the parent's
        // vehicle, so it inherits the parent's transformation.
        this (parentModel.modelVehicle);
        this.parentModel = parentModel;
        parentModel.childrenModels.addElement (this);
        polyhedron = newPolyhedron;

        init ();
    }

    Model (Model baseModel, Model parentModel) {
        this (parentModel.modelVehicle);
        this.parentModel = parentModel;
        parentModel.childrenModels.addElement (this);
        // The mesh is taken from baseModel through Polyhedron.copy, and update then builds the
        // visual for it.
        polyhedron = baseModel.polyhedron.copy ();
        update ();
    }

    Model (Matrix44 matrix, Vector vertices, Vector indices, Vector seams, Vector sharps, Model parentModel) {
        // Starts detached; the saved matrix is applied first, and the vehicle is attached under
        // the parent's vehicle only when a parent is given.
        this ((Container) null);
        modelVehicle.setTransformation (matrix, null);
        if (parentModel != null) {
            modelVehicle.setParent (parentModel.modelVehicle);
        }
        this.parentModel = parentModel;
        polyhedron = new Polyhedron (vertices, indices, seams, sharps);
        update ();
    }

    /**
     * The copy's vehicle gets no scene parent, while its transformation, parent link and child
     * list match this model's. Each control curve is rebuilt against the new model and its
     * polyhedron so that it points at the copy's mesh.
     */
    public Model copy () {
        Model model = new Model ((Container) null);
        model.parentModel = parentModel;
        model.childrenModels = Util.duplicateVector (this.childrenModels);
        model.polyhedron = polyhedron.copy ();
        model.modelVehicle.setTransformation (modelVehicle.getTransformation (null), null);
        model.curves = new ArrayList ();
        for (int i=0; i<curves.size (); i++) {
            ControlCurve curve = (ControlCurve)curves.get (i);
            model.curves.add (curve.copy (model, model.polyhedron));
        }
        return model;
    }

    /**
     * Children of this model in the model tree; delete and get_descendent_models walk it
     * recursively.
     */
    Vector childrenModels = new Vector ();
    Model parentModel;

    public Model getParentModel () {
        return parentModel;
    }

    /**
     * Follows parentModel links upward until a model with no parent is reached.
     */
    public Model getRootModel () {
        if (parentModel == null) {
            return this;
        } else {
            return parentModel.getRootModel ();
        }
    }

    /**
     * Pre-order list: this model first, then each child's whole subtree in child order.
     */
    public Vector get_descendent_models () {
        Vector result = new Vector ();
        result.addElement (this);
        for (int i=0; i<childrenModels.size (); i++) {
            result = Util.connectVector (result, ((Model)childrenModels.elementAt (i)).get_descendent_models ());
        }
        return result;
    }

    double model_size = 1.2;
    int[][] model_data;
    /**
     * Scenegraph chain owned by this model: modelVehicle carries the transformation, modelVisual
     * draws modelITA with modelAppearance, and modelTexture holds the curvature ramp.
     */
    Transformable modelVehicle;
    Visual modelVisual;
    Appearance modelAppearance;
    IndexedTriangleArray modelITA;
    TextureMap modelTexture;
    /**
     * Set by delete; a second delete returns at once.
     */
    boolean deleted;

    /**
     * Mean of the projected stroke points, set by screen_coords_to_model_coords and used to place
     * the vehicle.
     */
    Vector3 center;

    /**
     * Unlinks the model from the scene, from JaliceTeddy.models and from its parent, then releases
     * the triangle array before deleting the subtree.
     */
    public void delete () {
        if (deleted) {
            return;
        }
        deleted = true;
        if (modelVehicle != null) {
            modelVehicle.setParent (null);
        }
        JaliceTeddy.models.removeElement (this);

        if (parentModel != null) {
            parentModel.childrenModels.removeElement (this);
        }

        modelITA.release ();

        // recursively delete all children models
        Vector _childrenModels = Util.duplicateVector (childrenModels);
        for (int i=0; i<_childrenModels.size (); i++) {
            ((Model)_childrenModels.elementAt (i)).delete ();
        }

        // delete control curve visuals
        ControlCurve.delete_control_curve_visuals ();
    }

    //-------------------------------------------------------------------------------------
    //  mesh update
    //-------------------------------------------------------------------------------------

    public Vertex3d teddyVertex_to_jaliceVertex (Vertex v) {
        // vertex format: position, normal and texture coordinate 0
        Vertex3d vertex = new Vertex3d (19);
        vertex.position.set (v.x, v.y, v.z);
        vertex.normal.set (v.normal.x, v.normal.y, v.normal.z);
        // Texture coordinates come straight from the vertex x and y position.
        vertex.textureCoordinate0.set ((float)v.x, (float)v.y);
        return vertex;
    }

    /**
     * Unlike the one-argument form, this takes an explicit normal and uses curvature as the
     * texture coordinate. The coordinate is curvature / 2 clamped to [0.01, 0.99], so lookups stay
     * inside the gradient: curvature 1.0 gives 0.5 (the green middle band), and 3.0 gives 0.99.
     */
    public Vertex3d teddyVertex_to_jaliceVertex (Vertex v, teddy.Vector3 normal) {
        // vertex format: position, normal and texture coordinate 0
        Vertex3d vertex = new Vertex3d (19);
        vertex.position.set (v.x, v.y, v.z);
        vertex.normal.set (normal.x, normal.y, normal.z);
        float c = (float)v.curvature/2.0f;
        if (c > 0.99f) c = 0.99f;
        if (c < 0.01f) c = 0.01f;
        vertex.textureCoordinate0.set (0.5f, c);
        return vertex;
    }

    /**
     * Same mapping as teddyVertex_to_jaliceVertex with a normal, but it writes into an existing
     * Vertex3d. This lets updateMeshGeometry_patches reuse vertex objects between updates.
     */
    public Vertex3d set_teddyVertex_to_jaliceVertex (Vertex3d vertex, Vertex v, teddy.Vector3 normal) {
        vertex.position.set (v.x, v.y, v.z);
        vertex.normal.set (normal.x, normal.y, normal.z);
        float c = (float)v.curvature/2.0f;
        if (c > 0.99f) c = 0.99f;
        if (c < 0.01f) c = 0.01f;
        vertex.textureCoordinate0.set (0.5f, c);
        return vertex;
    }

    public Vector3 teddyVertex_to_jaliceVector3 (Vertex v) {
        return new Vector3 (v.x, v.y, v.z);
    }

    public Vector3 teddyVector3_to_jaliceVector3 (teddy.Vector3 v) {
        return new Vector3 (v.x, v.y, v.z);
    }

    public Vertex jaliceVector3_to_teddyVertex (Vector3 v) {
        return new Vertex (v.x, v.y, v.z);
    }

    /**
     * Returns a Vertex; it is used where teddy.Vector3 is expected, as in
     * TmpCamera.get_camera_lay.
     */
    public Vertex jaliceVector3_to_teddyVector3 (Vector3 v) {
        return new Vertex (v.x, v.y, v.z);
    }

    public Vertex jaliceVertex_to_teddyVertex (Vertex3d v) {
        return new Vertex (v.position.x, v.position.y, v.position.z);
    }

    //  project vertices backward onto the world z = 0 plane
    public Vector screen_coords_to_model_coords (Vector stroke) {
        Vector list = new Vector ();
        center = new Vector3 ();
        Plane plane = new Plane (new Vector3 (0.0, 0.0, 0.0), new Vector3 (0.0, 0.0, 1.0));
        for (int i=0; i<stroke.size (); i++) {
            Vertex2D  p = (Vertex2D) stroke.elementAt (i);
            Vector3 pos = plane.project (p.point ());
            if (pos == null) {
                continue;
            }
            center.add (pos);
            p.x = pos.x;
            p.y = pos.y;
            list.addElement (p);
        }
        // The average is taken over the kept points. The loop then moves them so that center lands
        // at the model origin.
        center.multiply (1.0/list.size ());
        Vector2 centerVector = new Vector2 (-center.x, -center.y);
        for (Enumeration e = list.elements (); e.hasMoreElements ();) {
            Vertex2D p = (Vertex2D) e.nextElement ();
            p.add_self (centerVector);
        }
        return list;
    }

    /**
     * Geometry is rebuilt before the control curves, which are derived from the same polyhedron,
     * and the style is applied last. Any exception is printed and swallowed, so callers of update
     * never see it.
     */
    public void update () {
        try {
            updateMeshGeometry_patches ();
            updateControlCurves ();
            setStyle ();
        } catch (Exception e) {
            System.out.println (e+"");
            e.printStackTrace ();
        }
    }

    public void setStyle () {
        if (JaliceTeddy.wireframe) {
            modelAppearance.setShadingStyle (ShadingStyle.FLAT);
            modelAppearance.setFillingStyle (FillingStyle.WIREFRAME);
            modelAppearance.setDiffuseColor (WIREFRAME_COLOR);
        } else {
            modelAppearance.setShadingStyle (ShadingStyle.SMOOTH);
            modelAppearance.setFillingStyle (FillingStyle.SOLID);
            modelAppearance.setDiffuseColor (BODY_COLOR);
        }
        // This check runs after the wireframe choice, so while curvature is shown its white
        // diffuse colour replaces the colour set above.
        if (JaliceTeddy.show_curvature) {
            modelAppearance.setDiffuseColorMap (modelTexture);
            modelAppearance.setDiffuseColor (WHITE);
        } else {
            modelAppearance.setDiffuseColorMap (null);
        }
    }

    static int count = 0;

    /**
     * Builds unshared triangles: three vertices per face, each with the face-specific sharp
     * normal, and identity indices. Two faces give six vertices and indices 0 to 5.
     */
    public void updateMeshGeometry () {
        Vertex3d[] modelVertices = new Vertex3d [polyhedron.faces.size () * 3];
        int[] modelIndices = new int [polyhedron.faces.size () * 3];
        for (int i=0; i<polyhedron.faces.size (); i++) {
            Face face = polyhedron.faces (i);
            for (int j=0; j<3; j++) {
                Vertex v = face.get_vertex (j);
                teddy.Vector3 normal = v.get_sharp_normal (face);
                modelVertices[i*3+j] = teddyVertex_to_jaliceVertex (v, normal);
                modelIndices[i*3+j] = i*3+j;
            }
        }
        modelITA.setVertices (modelVertices);
        modelITA.setIndices (modelIndices);
    }

    /**
     * Renders the mesh of each patch, not polyhedron.faces directly; the patches are created on
     * first use and kept on the polyhedron.
     */
    public void updateMeshGeometry_patches () {
        //compute patches
        if (polyhedron.patches == null) {
            polyhedron.patches = Patch.init_patches (polyhedron);
        }
        //sum up number of faces
        int total_face_count = 0;
        for (int i=0; i<polyhedron.patches.size (); i++) {
            Polyhedron mesh = ((Patch)polyhedron.patches.get (i)).mesh;
            total_face_count += mesh.faces.size ();
            //update face normals
            mesh.set_normals ();
        }

        //update visual
        Vertex3d[] modelVertices = modelITA.getVertices ();
        int[] modelIndices = modelITA.getIndices ();
        boolean update_indices = false;
        // The existing arrays are reused when the face count is unchanged; otherwise new ones are
        // made, and the indices are sent again only then, since identity indices of the same
        // length stay valid.
        if (modelVertices == null || modelVertices.length != total_face_count * 3) {
            modelVertices = new Vertex3d [total_face_count * 3];
            modelIndices = new int [total_face_count * 3];
            update_indices = true;
        }
        // index runs through all patches in order; patches with 10 and 4 faces fill slots 0–29 and
        // 30–41 of a 42-vertex array.
        int index = 0;
        for (int k=0; k<polyhedron.patches.size (); k++) {
            Polyhedron mesh = ((Patch)polyhedron.patches.get (k)).mesh;
            for (int i=0; i<mesh.faces.size (); i++) {
                Face face = mesh.faces (i);
                for (int j=0; j<3; j++) {
                    Vertex v = face.get_vertex (j);
                    if (v==null) {
                        System.out.println ("error in Model.updateMeshGeometry_patches()");
                        // A placeholder at the origin with normal +x keeps the arrays full length
                        // when a face has a missing vertex.
                        v = new Vertex (0.0, 0.0, 0.0);
                        v.normal = new teddy.Vector3 (1.0, 0.0, 0.0);
                    }
                    teddy.Vector3 normal = v.normal;
                    if (modelVertices[index] == null) {
                        modelVertices[index] = teddyVertex_to_jaliceVertex (v, normal);
                    } else {
                        set_teddyVertex_to_jaliceVertex (modelVertices[index], v, normal);
                    }
                    modelIndices[index] = index;
                    index++;
                }
            }
        }
        // Sent even when the same array was filled in place, so the triangle array receives the
        // new positions.
        modelITA.setVertices (modelVertices);
        if (update_indices) {
            modelITA.setIndices (modelIndices);
        }
    }

    static int ccount = 0;

    //-------------------------------------------------------------------------------------
    //  curves
    //-------------------------------------------------------------------------------------

    boolean updateControlCurves_position_only;
    ArrayList curves;

    /**
     * Has three outcomes: a position-only refresh, removing the curve visuals when surface lines
     * are hidden, or rebuilding one ControlCurve per surface path of the seam network and
     * installing their visuals.
     */
    public void updateControlCurves () {
        if (updateControlCurves_position_only) {
            ControlCurve.update_position_of_curve_visuals (this);
            updateControlCurves_position_only = false;
            return;
        }
        if (!JaliceTeddy.show_surfacelines) {
            ControlCurve.delete_control_curve_visuals ();
            return;
        }
        curves = new ArrayList ();
        ArrayList surfacePathes = UpdateSeamNetwork.get_surface_pathes (polyhedron);
        for (int i=0; i<surfacePathes.size (); i++) {
            SurfacePath path = (SurfacePath)surfacePathes.get (i);
            curves.add (new ControlCurve (this, path));
        }
        ControlCurve.set_control_curve_visuals (this);
    }

    /**
     * Shares its name with the flag field; it refreshes each curve's line geometry and leaves the
     * flag alone.
     */
    public void updateControlCurves_position_only () {
        for (int i=0; i<curves.size (); i++) {
            ControlCurve curve = (ControlCurve)curves.get (i);
            curve.surfaceLine.update_geometry ();
        }
    }

    //-------------------------------------------------------------------------------------
    //  model picking
    //-------------------------------------------------------------------------------------

    //get the coordinate and normal of a screen point on the front part of the model
    Point pick_localPt_prev_p;
    Face pick_localPt_prev_polygon;

    public Vector3[] pick_localPt (Point p) {
        return pick_localPt (p, false);
    }

    public Vector3[] pick_localPt_follow (Point p) {
        return pick_localPt (p, true);
    }

    /**
     * Returns {position, face normal} of the hit in the model's local frame, or null on a miss.
     * The previous pick is updated only on a hit, so a miss leaves follow mode continuing from the
     * last hit.
     */
    public Vector3[] pick_localPt (Point p, boolean follow) {
        TmpCamera camera = new TmpCamera ();

        SurfacePath surfacePath = new SurfacePath (polyhedron, camera);

        Object[] result;
        if (follow) {
            result = surfacePath.pick (p, pick_localPt_prev_p, pick_localPt_prev_polygon);
        } else {
            result = surfacePath.pick (p);
        }
        if (result == null) {
            return null;
        }
        Vertex v = (Vertex)result[0];
        teddy.Vector3 normal = (((Face)result[1]).normal);
        pick_localPt_prev_p = p;
        pick_localPt_prev_polygon = (Face)result[1];
        Vector3[] results = {teddyVertex_to_jaliceVector3 (v), teddyVector3_to_jaliceVector3 (normal)};
        return results;
    }

    /**
     * Builds a SurfacePath for picking through a fresh TmpCamera; the vertex it finds is converted
     * to an Alice vector.
     */
    public Vector3 pick_nearest_vertex (Point p) {
        TmpCamera camera = new TmpCamera ();

        SurfacePath surfacePath = new SurfacePath (polyhedron, camera);

        return teddyVertex_to_jaliceVector3 (surfacePath.pick_nearest_vertex (p));
    }

    public Vector pick_nearby_vertices (Point p) {
        TmpCamera camera = new TmpCamera ();

        SurfacePath surfacePath = new SurfacePath (polyhedron, camera);

        Vector vs = surfacePath.pick_nearby_vertices (p);
        Vector result = new Vector ();
        for (int i=0; i<vs.size (); i++) {
            Vertex v = (Vertex)vs.elementAt (i);
            result.addElement (teddyVertex_to_jaliceVector3 (v));
        }
        return result;
    }


    /**
     * Converts every vertex of the quadratic patch under p, in the order SurfacePath returns them.
     */
    public Vector3[] pick_patch (Point p) {
        TmpCamera camera = new TmpCamera ();

        SurfacePath surfacePath = new SurfacePath (polyhedron, camera);
        Vertex[] vertices = surfacePath.pick_quadratic_patch (p);
        Vector3[] coords = new Vector3 [vertices.length];
        for (int i=0; i<vertices.length; i++) {
            coords[i] = teddyVertex_to_jaliceVector3 (vertices[i]);
        }
        return coords;
    }

    //-------------------------------------------------------------------------------------
    //  curve remeshing
    //-------------------------------------------------------------------------------------

    public SurfacePath getSurfacePath (Vector stroke, boolean loop) {
        stroke = CleanStroke.clean (stroke, 30, 60, loop);
        if (loop) {
            stroke = Inflation.counter_clockwise (stroke);
        }
        TmpCamera camera = new TmpCamera ();
        return new SurfacePath (polyhedron, stroke, camera, loop);
    }

    public SurfacePath getSurroundingSurfacePath (SurfacePath surfacePath) {
        return new SurroundingSurfacePath (polyhedron, surfacePath);
    }

    /**
     * The first and last points of the cleaned stroke are removed before extrusion, so it needs at
     * least two points or removeElementAt throws.
     */
    public void laplacian_extrude (SurfacePath path, Vector stroke) {
        TmpCamera camera = new TmpCamera ();
        stroke = CleanStroke.clean (stroke, 30, 60, false);
        stroke.removeElementAt (0);
        stroke.removeElementAt (stroke.size ()-1);
        LaplacianExtrusion.extrude (polyhedron, path, stroke, camera);
        update ();
    }

    public void laplacian_tunnel (SurfacePath pathA, SurfacePath pathB) {
        TmpCamera camera = new TmpCamera ();
        LaplacianExtrusion.tunnel (polyhedron, pathA, pathB, camera);
        update ();
    }

    public void add_curve_cut (SurfacePath path) {
        LaplacianRemesh.remesh_cut (polyhedron, path);
        update ();
    }

    public void add_curve_extrusion (SurfacePath path) {
        LaplacianRemesh.remesh_extrusion (polyhedron, path);
        update ();
    }

    public void add_curve_open (SurfacePath path) {
        LaplacianRemesh.remesh_open_path (polyhedron, path);
        update ();
    }

    public void laplacian_cut (SurfacePath path, Point p) {
        // The front-facing face under screen point p is handed to LaplacianCut.cut as the dirty
        // face.
        teddy.Face dirty_face = SurfacePath.pick_front_facing_polygon (new Vertex2D (p), get_camera (), polyhedron);
        LaplacianCut.cut (polyhedron, path, dirty_face);
        update ();
    }

    /**
     * Path produced by the latest cut; merge draws it again as a sharp line after rebuilding the
     * mesh.
     */
    SurfacePath surfacePath;

    public void cut (SurfacePath path, Point p) {
        TmpCamera camera = new TmpCamera ();
        // The resulting path is kept in the field, the visual is rebuilt by init, and only a
        // non-null path gets a sharp surface line.
        surfacePath = Cut.cut (polyhedron, path, false);
        init ();
        if (surfacePath != null) {
            addSurfaceLine (surfacePath, SurfaceLine.SHARP);
        }
    }

    public void crease (SurfacePath surfacePath) {
        update ();
    }

    public TmpCamera get_camera () {
        return new TmpCamera ();
    }

    /**
     * Adapter that lets teddy algorithms project between screen and model space. Every method
     * queries the shared frame and camera at call time relative to modelVehicle, so its answers
     * follow later camera or model moves.
     */
    class TmpCamera implements CameraInterface {
        public Vertex2D local_coords_to_screen_coords (Vertex v) {
            Vector3 p = JaliceTeddy.jaliceFrame.local_coords_to_screen_coords (teddyVertex_to_jaliceVector3 (v), modelVehicle);
            return new Vertex2D (p.x, p.y);
        }
        public Vertex screen_coords_to_local_coords (Vertex2D v) {
            return jaliceVector3_to_teddyVertex (JaliceTeddy.jaliceFrame.screen_coords_to_local_coords (v.x, v.y, modelVehicle));
        }
        public Vertex get_camera_position () {
            return jaliceVector3_to_teddyVertex (JaliceTeddy.jaliceFrame.cameraVehicle.getPosition (modelVehicle));
        }
        /**
         * An orthographic camera gives the same view direction for every pixel. Otherwise the ray
         * runs from the camera position through the unprojected screen point and is normalised.
         */
        public teddy.Vector3 get_camera_lay (Vertex2D v) {
            if (JaliceTeddy.jaliceFrame.camera instanceof OrthographicCamera) {
                return jaliceVector3_to_teddyVector3 (JaliceTeddy.jaliceFrame.getCameraDirection (modelVehicle));
            }

            Vector3 vec = Vector3.subtract (
                    JaliceTeddy.jaliceFrame.screen_coords_to_local_coords (v.x, v.y, modelVehicle),
                    JaliceTeddy.jaliceFrame.cameraVehicle.getPosition (modelVehicle));
            vec.normalize ();
            return jaliceVector3_to_teddyVector3 (vec);
        }
        /**
         * Front facing means the normal points against the viewing direction. With the camera at
         * (0,0,10) and base at the origin, camera_to_base is (0,0,-10); normal (0,0,1) gives a dot
         * product of -10, so the face is front facing.
         */
        public boolean front_facing (Vertex _base, teddy.Vector3 _normal) {
            Vector3 base = teddyVertex_to_jaliceVector3 (_base);
            Vector3 normal = teddyVector3_to_jaliceVector3 (_normal);

            if (JaliceTeddy.jaliceFrame.camera instanceof OrthographicCamera) {
                if (Vector3.dotProduct (normal, JaliceTeddy.jaliceFrame.getCameraDirection (modelVehicle)) < 0.0) {
                    return true;
                } else {
                    return false;
                }
            }

            Vector3 camera_to_base = Vector3.subtract (base,
                    JaliceTeddy.jaliceFrame.cameraVehicle.getPosition (modelVehicle));
            if (Vector3.dotProduct (normal, camera_to_base) < 0.0) {
                return true;
            } else {
                return false;
            }
        }
    }

    //-------------------------------------------------------------------------------------
    //  surfacelines
    //-------------------------------------------------------------------------------------

    SurfaceLine surfaceLine;

    /**
     * Replaces the previous surfaceLine; its visual is parented to the vehicle, so it moves with
     * the model.
     */
    public void addSurfaceLine (SurfacePath surfacePath, Color color) {
        surfaceLine = new SurfaceLine (this, surfacePath);
        surfaceLine.lineVisual.setParent (modelVehicle);
    }

    public Vector3 getNormal (int n) {
        return new Vector3 (polyhedron.faces (n).normal.x, polyhedron.faces (n).normal.y, polyhedron.faces (n).normal.z);
    }

    /**
     * Shoelace-style sum of (y_prev + y_next)(x_next − x_prev) over the closed polygon, and a
     * negative total reverses the stroke. For (0,0), (1,0), (1,1), (0,1) only the closing edge
     * contributes, (1+1)(0−1) = −2, so that order is returned reversed; a zero total is kept.
     */
    public static Vector adjust_stroke_direction (Vector stroke) {
        double total_area = 0.0;
        Point prev = (Point)stroke.elementAt (stroke.size ()-1);
        for (int i=0; i<stroke.size (); i++) {
            Point next = (Point)stroke.elementAt (i);
            total_area += (prev.y + next.y) * (next.x - prev.x);
            prev = next;
        }
        if (total_area < 0.0) {
            return Util.reverseVector (stroke);
        } else {
            return stroke;
        }
    }

    //-------------------------------------------------------------------------------------
    //  align the model with its parent
    //-------------------------------------------------------------------------------------

    public void merge (Model child) {
        // The child's vertices are moved into the parent's frame before this mesh is rebuilt with
        // them, and the child is deleted only after that.
        child.map_to_parent_coords ();
        // The child's vertices are appended after this mesh's, so every child index is shifted by
        // the parent's vertex count. With 100 parent vertices, child triangle [0,1,2] becomes
        // [100,101,102].
        Vector vertices = getVertices (), indices = getIndices (), seams = getSeams (), sharps = getSharps ();
        int offset = vertices.size ();
        vertices.addAll (child.getVertices ());
        // Each row pairs a target list with the child's list: triangles, seams and sharps are all
        // int[] vertex-index arrays and are shifted the same way.
        Vector[][] lists = {{indices, child.getIndices ()}, {seams, child.getSeams ()}, {sharps, child.getSharps ()}};
        for (int k=0; k<lists.length; k++) {
            for (int i=0; i<lists[k][1].size (); i++) {
                // The shift is applied to a clone, so the int arrays in the child's lists are left
                // unchanged.
                int[] item = ((int[])lists[k][1].elementAt (i)).clone ();
                for (int j=0; j<item.length; j++) {
                    item[j] += offset;
                }
                lists[k][0].addElement (item);
            }
        }
        polyhedron = new Polyhedron (vertices, indices, seams, sharps);
        init ();
        child.delete ();

        if (surfacePath != null) {
            addSurfaceLine (surfacePath, SurfaceLine.SHARP);
        }
    }

    /**
     * Requires a parent model. Vertices are converted with the current vehicle transformation
     * before it is reset to identity; after the reset, a vertex at local (1,0,0) already stored in
     * parent coordinates is not transformed a second time.
     */
    public void map_to_parent_coords () {
        for (int i=0; i<polyhedron.vertices.size (); i++) {
            Vertex v = polyhedron.vertices (i);
            Vector3 u = teddyVertex_to_jaliceVector3 (v);
            u = JaliceTeddy.jaliceFrame.change_coords (u, modelVehicle, parentModel.modelVehicle);
            v.warp (jaliceVector3_to_teddyVertex (u));
        }
        // Vertex positions changed, so the polyhedron's derived parameters are recomputed before
        // the visual is rebuilt.
        polyhedron.set_parameters ();
        update ();
        modelVehicle.setLocalTransformation (Matrix44.IDENTITY);
    }

    //-------------------------------------------------------------------------------------
    //  misc
    //-------------------------------------------------------------------------------------

    public Vector getVertices () {
        // Together with getIndices, getSeams and getSharps, this returns the lists that the
        // Matrix44 constructor and merge use to build a new Polyhedron.
        return polyhedron.getVertices ();
    }

    public Vector getIndices () {
        return polyhedron.getIndices ();
    }

    public int getVertexCount () {
        return polyhedron.vertices.size();
    }

    public int getTriangleCount () {
        return polyhedron.faces.size();
    }

    public Vector getSeams () {
        return  polyhedron.getSeams ();
    }

    public Vector getSharps () {
        return polyhedron.getSharps ();
    }
}
