package teddy;

/** How a model sees the screen: conversions between screen pixels and model coordinates. */
public interface CameraInterface {
	public Vertex2D local_coords_to_screen_coords(Vertex v);

	/**
	 * This is the reverse direction: a screen point goes in and a model point comes out.
	 */
	public Vertex screen_coords_to_local_coords(Vertex2D p);

	public Vertex get_camera_position();

	/** The unit direction of the viewing ray through p. */
	public Vector3 get_camera_lay(Vertex2D p);

	public boolean front_facing(Vertex base, Vector3 normal);
}
