/*
 * A frame that hosts an Alice scene-graph renderer for a JaliceTeddy target. Once the window opens
 * it builds a scene with an orthographic camera on a movable vehicle, ambient and directional
 * lights and a background. It then creates a renderer from the RendererInfo class and routes
 * mouse, key, menu and button input to the target. Renderer idle events drive the target's tick
 * and mouse handling, and each finished render paints the target's overlay. It also offers
 * picking, conversions between screen, camera, scene and local frames, and loaders for triangle
 * arrays and textures.
 */
package ui;

import edu.cmu.cs.stage3.alice.scenegraph.AmbientLight;
import edu.cmu.cs.stage3.alice.scenegraph.Background;
import edu.cmu.cs.stage3.alice.scenegraph.Camera;
import edu.cmu.cs.stage3.alice.scenegraph.Color;
import edu.cmu.cs.stage3.alice.scenegraph.DirectionalLight;
import edu.cmu.cs.stage3.alice.scenegraph.IndexedTriangleArray;
import edu.cmu.cs.stage3.alice.scenegraph.OrthographicCamera;
import edu.cmu.cs.stage3.alice.scenegraph.ReferenceFrame;
import edu.cmu.cs.stage3.alice.scenegraph.Scene;
import edu.cmu.cs.stage3.alice.scenegraph.TextureMap;
import edu.cmu.cs.stage3.alice.scenegraph.Transformable;
import edu.cmu.cs.stage3.alice.scenegraph.Visual;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.OnscreenRenderTarget;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.PickInfo;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.RenderTarget;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.Renderer;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.RendererInfo;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.OnscreenRenderTargetEvent;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.OnscreenRenderTargetListener;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.RenderTargetEvent;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.RendererEvent;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.RendererListener;
import edu.cmu.cs.stage3.math.Matrix33;
import edu.cmu.cs.stage3.math.Vector3;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import teddy.Vertex;

public class JaliceFrame extends Frame implements WindowListener, OnscreenRenderTargetListener, RendererListener, ComponentListener {
    public static final Color SUN_COLOR = new Color(0.7843137254901961, 0.7843137254901961, 0.7843137254901961);
    public static final Color AMBIENT_COLOR = new Color(0.2901960784313726, 0.2901960784313726, 0.2901960784313726);
    public static final Color BODY_COLOR = Color.WHITE;
    public static final Color WIREFRAME_COLOR = Color.BLACK;
    public static final Color ACTIVE_COLOR = Color.WHITE;
    public static final Color BACKGROUND_COLOR = new Color(1.0f, 1.0f, 1.0f);
    
    public RendererInfo rendererInfo;
    public OnscreenRenderTarget renderTarget;
    public MouseListener mouseListener;
    public MouseMotionListener mouseMotionListener;
    
    /**
     * Receives this frame's input events, overlay painting, tick and init calls.
     */
    public JaliceTeddy target;
    public Scene scene;
    /**
     * Parent transform of the camera; camera position, direction and every screen conversion go
     * through it.
     */
    public Transformable cameraVehicle;
    /**
     * Never spun by simulate, even when it is the picked visual.
     */
    public Visual groundVisual;
    
    public JaliceFrame(RendererInfo rendererInfo, JaliceTeddy target) {
        this.rendererInfo = rendererInfo;
        this.target = target;
        // Static back-reference, set before the window is shown, so that by the time windowOpened
        // calls target.init the target can reach this frame.
        JaliceTeddy.jaliceFrame = this;
        
        this.setTitle(getClass().getName());
        this.addWindowListener(this);
        this.addComponentListener(this);
        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(600, 600));
        // Showing the window leads to windowOpened, which builds the scene and renderer; until
        // then renderTarget and camera are null.
        this.setVisible(true);
        this.setTitle("FiberMesh");
    }
    
    public Color pickedColor = null;
    /**
     * Visual whose parent transform simulate spins; it stays still when null or the ground.
     */
    public Visual pickedVisual = null;
    
    /**
     * Milliseconds, as a double, so simulate can subtract times directly.
     */
    public double prevTime = System.currentTimeMillis();
    
    //arbitrary IndexedTriangleArray ita Loading
    public void loadITA(IndexedTriangleArray ita, String dirname){
        try {
            InputStream is;
            is = new FileInputStream( dirname + "/vertices.bin");
            ita.loadVertices(is);
            is.close();
            is = new FileInputStream( dirname + "/indices.bin");
            ita.loadIndices(is);
            is.close();	    
        } 
        catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } 
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
    }
    
    /**
     * Kept as fields so the lights outlive initSceneGraph and can be reached later.
     */
    AmbientLight ambientLight;
    DirectionalLight sunLight;
    
    /**
     * Builds the scene graph and returns the camera; windowOpened stores it in the camera field
     * and hands it to initRenderer.
     */
    public Camera initSceneGraph() {
        scene = new Scene();
        
        cameraVehicle = new Transformable();
        cameraVehicle.setParent(scene);
        
        OrthographicCamera camera = new OrthographicCamera();
        camera.setParent(cameraVehicle);
        
        Background background = new Background();
        background.setColor(BACKGROUND_COLOR);
        scene.setBackground(background);
        
        ambientLight = new AmbientLight();
        ambientLight.setParent(scene);
        ambientLight.setColor(AMBIENT_COLOR);
        
        Transformable sunVehicle = new Transformable();
        sunVehicle.setParent(scene);
        sunLight = new DirectionalLight();
        sunLight.setColor(SUN_COLOR);
        sunLight.setParent(sunVehicle);
        // Aims the sun's vehicle along (-1, -1, 3) with Y as the up guide, which sets the
        // direction of the directional light.
        sunVehicle.setOrientation(new Vector3(-1, -1, 3), Vector3.Y_AXIS, null);
        
        // The camera sits at z = -4 and is then turned toward the scene origin.
        cameraVehicle.setPosition(new Vector3(0, 0, -4), null);
        cameraVehicle.pointAt(scene, new Vector3(), Vector3.Y_AXIS, scene);
        
        return camera;
    }
    
    public void componentHidden(ComponentEvent e) {
    }
    
    public void componentMoved(ComponentEvent e) {
    }
    
    public void componentShown(ComponentEvent e) {
    }
    
    /**
     * Reapplies the camera plane on each resize; before windowOpened the camera is null and the
     * instanceof test skips it.
     */
    public void componentResized(ComponentEvent e) {
        set_camera_parameters();
    }
    
    public double scale = 1.0;
    public Camera camera;
    
    /**
     * scale sets the plane's vertical half-extent, so scale 1.0 gives -1 and 1; a new scale takes
     * effect only once this method runs again.
     */
    public void set_camera_parameters() {
        if ( camera instanceof OrthographicCamera ) {
            ((OrthographicCamera) camera).setPlane( Double.NaN , -scale , Double.NaN , scale );
        }
    }
    
    public void windowActivated(WindowEvent windowEvent) {
    }
    
    public void windowClosed(WindowEvent windowEvent) {
    }
    
    public void windowClosing(WindowEvent windowEvent) {
        // Closing the window ends the whole JVM.
        System.exit(0);
    }
    
    public void windowDeactivated(WindowEvent windowEvent) {
    }
    
    public void windowDeiconified(WindowEvent windowEvent) {
    }
    
    public void windowIconified(WindowEvent windowEvent) {
    }
    
    public void windowOpened(WindowEvent windowEvent) {
        // The scene must exist first because initRenderer needs the camera; the cursors and
        // target.init come after the render target is set up.
        camera = initSceneGraph();
        initRenderer(camera);
        
        Cursors.init_cursors();
        target.init();
    }
    
    public Vector3 getCameraPosition(ReferenceFrame reference) {
        return cameraVehicle.getPosition(reference);
    }
    
    public Vector3 getCameraDirection(ReferenceFrame reference) {
        Matrix33 axes = cameraVehicle.getAxes(reference);
        // Row 2 of the axes matrix is the vehicle's z axis, expressed in reference.
        return axes.getRow(2);
    }
    
    /**
     * Spins the picked visual's parent about Z by the elapsed milliseconds, so calls 16 ms apart
     * turn it by 16. When dt is zero or negative nothing turns, but prevTime still resets.
     */
    public void simulate(double currTime) {
        double dt = currTime - prevTime;
        
        //update visual nodes
        if (dt > 0.0) {
            if (pickedVisual != null && pickedVisual != groundVisual) {
                // The picked visual's parent must be a Transformable, or this cast throws.
                Transformable trans = (Transformable) pickedVisual.getParent();
                trans.rotate(Vector3.Z_AXIS, dt, null);
            }
        }
        
        prevTime = currTime;
    }
    
    public void cleared(RenderTargetEvent renderTargetEvent) {
    }
    
    public void rendered(RenderTargetEvent renderTargetEvent) {
        RenderTarget renderTarget = (RenderTarget)renderTargetEvent.getSource();
        // Draws the overlay into the offscreen graphics after every render.
        paint(renderTarget.getOffscreenGraphics());
    }
    
    public void updated(OnscreenRenderTargetEvent renderTargetEvent) {
    }
    
    /**
     * Disposes the Graphics it receives, so each caller passes a context fetched just for this
     * call.
     */
    public void paint(Graphics g) {
        target.paintOverlay(g);
        g.dispose();
    }
    
    public boolean render_occurred = false;
    /**
     * Renderer idle events act as the application loop, giving the target its tick and then its
     * queued mouse events.
     */
    public void idle(RendererEvent rendererEvent) {
        render_occurred = true;
        target.tick();
        target.process_mouseEvents();
    }
    
    public void repaintOverlay() {
        // Draws the overlay straight onto the on-screen component without asking for a new render.
        paint(renderTarget.getAWTComponent().getGraphics());
    }
    
    /**
     * Replaces AWT repaint: it marks the render target dirty so the renderer redraws, and the null
     * check covers calls made before windowOpened.
     */
    public void repaint() {
        if (renderTarget != null) {
            renderTarget.markDirty();
        }
    }
    
    public void lock() {
        locked = true;
    }
    
    public void unlock() {
        locked = false;
    }
    
    boolean locked = false;
    public Component awtComponent;
    
    /**
     * Polls every 10 ms until unlock clears the flag, printing once per poll.
     */
    public void wait_until_unlock() {
        while (locked) {
            try {
                Thread.sleep(10);
            } catch (Exception e) { e.printStackTrace(); }
            System.out.print("waiting...");
        }
    }
    
    /**
     * Creates the renderer by reflection from the RendererInfo class. If that fails, nothing else
     * is set up and renderTarget stays null.
     */
    public void initRenderer(Camera camera) {
        Class cls = rendererInfo.getRendererClass();
        Renderer renderer = null;
        try {
            renderer = (Renderer)cls.newInstance();
        } catch (java.lang.IllegalAccessException iae) {
            iae.printStackTrace();
        } catch (java.lang.InstantiationException ie) {
            ie.printStackTrace();
        }
        if (renderer != null) {
            renderTarget = renderer.createHeavyweightOnscreenRenderTarget();
            if (renderer instanceof edu.cmu.cs.stage3.alice.scenegraph.renderer.directx7renderer.Renderer) {
                // For the DirectX 7 renderer, the first device of the first display driver is
                // assigned to the target.
                renderTarget.setDisplayDevice(renderer.getDisplayDrivers()[0].getFirstDevice(false));
            }
            awtComponent = renderTarget.getAWTComponent();
            add("Center", awtComponent);
            // The target gets the mouse, motion and key events of the render component.
            awtComponent.addMouseListener(target);
            awtComponent.addMouseMotionListener(target);
            awtComponent.addKeyListener(target);
            
            setMenuBar(new MyMenuBar(target));
            
            Buttons buttons = new Buttons(target);
            add("South", buttons);
            // Components are added after the frame is already visible, so the layout is redone by
            // hand.
            this.invalidate();
            this.doLayout();
            buttons.doLayout();
            
            // Once the camera is attached and both listeners registered, rendered and idle
            // callbacks start reaching this frame.
            renderTarget.addCamera(camera);
            renderTarget.addOnscreenRenderTargetListener(this);
            renderTarget.getRenderer().addRendererListener(this);
        }
    }
    
    /**
     * Works like loadITA but allocates the array itself; it is returned even when loading failed.
     */
    public IndexedTriangleArray loadIndexedTriangleArray(String dirname){
        IndexedTriangleArray ita = new IndexedTriangleArray();
        try {
            InputStream is;
            is = new FileInputStream(new File( dirname + "/vertices.bin"));
            ita.loadVertices(is);
            is.close();
            is = new FileInputStream(new File( dirname + "/indices.bin"));
            ita.loadIndices(is);
            is.close();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        return ita;
    }
    
    public TextureMap loadTextureMap(String dirname){
	    Toolkit toolkit = getToolkit();
	    // The image path is fixed and does not depend on dirname.
	    Image image = toolkit.getImage("samples/media/ground/texture.jpg");
	    
	    // Busy-waits until the image reports a width; getWidth returns -1 while the image is still
	    // loading, and for good when it can't be loaded, which ends the wait too.
	    while (image.getWidth(this) == -1 && (checkImage(image, this) & (ImageObserver.ERROR | ImageObserver.ABORT)) == 0) {
            Thread.yield();
	    }
	    
	    // Reached on a load error as well, in which case the map gets an image that has no width.
	    TextureMap textureMap = new TextureMap();
	    textureMap.setImage(image);
        
	    return textureMap;
    }
    
    /**
     * Picks at viewport (x, y), prints the hit list, and finds visual's index in it. Returns the
     * local hit position and sub-element at that same index, or null when nothing was hit or
     * visual was not among the hits.
     */
    public VisualPickInfo visualPick(Visual visual, int x, int y) {
        PickInfo pickInfo = renderTarget.pick(x, y, true, true);
		Visual [] visuals = pickInfo.getVisuals();
        
		for( int i = 0 ; visuals != null && i < visuals.length ; i++ ) {
            System.out.print( " " + visuals[i] );
		}
        System.out.println("" + visual);
        
        if (visuals != null && visuals.length > 0) {
            int i;
            // The scan stops at the first entry equal to visual; a pick that missed visual finds
            // nothing.
            for (i = 0; i < visuals.length && visuals[i] != visual; i++) {}
            if (i == visuals.length) return null;
            
            // Sub-elements and local positions are parallel to the visuals array, so the index i
            // found above selects visual's own entries.
            int [] faces = pickInfo.getSubElements();
            Vector3 localPt = new Vector3(pickInfo.getLocalPosition(i));
            
            return new VisualPickInfo(visual, localPt, faces[i]);
        } else {
            return null;
        }
    }
    
    public Vertex jaliceVector3_to_teddyVertex(Vector3 v) {
        // Swaps y and z, so (1, 2, 3) becomes Vertex(1, 3, 2).
        return new Vertex(v.x, v.z, v.y);
    }
    
    public Vector3 local_coords_to_screen_coords(Vector3 localPt, ReferenceFrame targetVehicle) {
        // Goes from the target frame into the camera vehicle's frame, then the render target
        // projects the point into viewport coordinates.
        Vector3 cameraPt = targetVehicle.transformTo(localPt, cameraVehicle);
        return new Vector3( renderTarget.transformFromCameraToViewport(cameraPt, camera) );
    }
    
    public Vector3 scene_coords_to_screen_coords(Vector3 localPt) {
        return local_coords_to_screen_coords(localPt, scene);
    }
    
    public Vector3 screen_coords_to_scene_coords(Point p) {
        return screen_coords_to_local_coords(p.x, p.y, scene);
    }
    
    public Vector3 screen_coords_to_local_coords(Point p, ReferenceFrame reference) {
        return screen_coords_to_local_coords(p.x, p.y, reference);
    }
    
    public Vector3 screen_coords_to_local_coords(double x, double y, ReferenceFrame reference) {
        if (reference == null) {
            reference = scene;
        }
        
        // Viewport depth is fixed at 0.97, so the result lies on that one depth plane; the Vector3
        // overload lets the caller choose the depth.
        Vector3 viewportPt = new Vector3(x, y, 0.97);
        Vector3 cameraPt = new Vector3( renderTarget.transformFromViewportToCamera(viewportPt, camera) );
        return cameraVehicle.transformTo(cameraPt, reference);
    }
    
    public Vector3 screen_coords_to_local_coords(Vector3 viewportPt, ReferenceFrame reference) {
        if (reference == null) {
            reference = scene;
        }
        
        Vector3 cameraPt = new Vector3( renderTarget.transformFromViewportToCamera(viewportPt, camera) );
        // A null reference falls back to the scene, as in the overload above.
        return cameraVehicle.transformTo(cameraPt, reference);
    }
    
    /**
     * Re-expresses v by placing a temporary Transformable under the scene at v as seen from
     * current, reading its position in target, and then detaching it from the scene.
     */
    public Vector3 change_coords(Vector3 v, ReferenceFrame current, ReferenceFrame target) {
        Transformable dammy = new Transformable();
        dammy.setParent(scene);
        dammy.setPosition(v, current);
        Vector3 w = dammy.getPosition(target);
        dammy.setParent(null);
        
	    return w;
    }
    
}
