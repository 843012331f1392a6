/* Stand-in for the host's structure library: a 3D point (used for the reaction arrow). Chemistry is handed on to CDK. */
package beldetia.struc;

import java.io.Serializable;

/**
 * A point in 3D space.
 */
public class DPoint3 implements Serializable {

    public double x;
    public double y;
    public double z;

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
