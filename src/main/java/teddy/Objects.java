/*
 * Fixed-size serializable holder that bundles two, three, four or six objects into one value,
 * which get reads back by position. The no-argument form keeps a null array, so any get on it
 * throws.
 */
package teddy;

import java.io.Serializable;

public class Objects implements Serializable {	
    private Object[] objects;
    /**
     * Equals the array length, or zero when the array is null.
     */
    public int size;

    Objects() {
	size = 0;
	objects = null;
    }
    
    Objects(Object obj0, Object obj1) {
	size = 2;
	objects = new Object[2];
	objects[0] = obj0;
	objects[1] = obj1;
    }

    Objects(Object obj0, Object obj1, Object obj2) {
	size = 3;
	objects = new Object[3];
	objects[0] = obj0;
	objects[1] = obj1;
	objects[2] = obj2;
    }

    Objects(Object obj0, Object obj1, Object obj2, Object obj3) {
	size = 4;
	objects = new Object[size];
	objects[0] = obj0;
	objects[1] = obj1;
	objects[2] = obj2;
	objects[3] = obj3;
    }

    Objects(Object obj0, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
	size = 6;
	objects = new Object[size];
	objects[0] = obj0;
	objects[1] = obj1;
	objects[2] = obj2;
	objects[3] = obj3;
	objects[4] = obj4;
	objects[5] = obj5;
    }

    public Object get(int i) {
	return objects[i];
    }
}
