/*
 * Holds a snap point: a control curve, an index into its surface path, that mesh vertex and a 2D
 * point p.
 */
package ui;

import teddy.Vertex;
import teddy.Vertex2D;

// position on the control curve
class SnapTarget
{
    ControlCurve curve;
    int index;
    Vertex2D p;
    Vertex vertex;
    SnapTarget(ControlCurve curve, int index, Vertex vertex, Vertex2D p)
    {
        this.curve = curve;
        this.index = index;
        this.p = p;
        this.vertex = vertex; 
    }
};
