/*
 * Builds a DrawShader for a packed size, a layout direction and a density.
 */
package graphics;

import unit.Density;
import unit.LayoutDirection;

public interface ShaderFactory {
    DrawShader createShader(long size, LayoutDirection layoutDirection, Density density);
}
