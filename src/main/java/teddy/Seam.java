package teddy;

import java.io.Serializable;

/** Names one curve on a mesh: all the edges of the curve share one Seam, told apart by identity. */
public class Seam implements Serializable {
}
