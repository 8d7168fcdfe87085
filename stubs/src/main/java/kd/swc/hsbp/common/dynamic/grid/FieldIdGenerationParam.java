/* Stand-in for the platform: the identity of a field of a dynamic grid, turned into its key. */
package kd.swc.hsbp.common.dynamic.grid;

public interface FieldIdGenerationParam {
    String generateKey();
}
