package teddy;

import java.io.Serializable;

/** A scalar field that may be attached to a face. */
public interface ImplicitFunction extends Serializable {
}
