/* Stand-in for the platform: gives the default value of a field. */
package kd.bos.entity.datamodel;


public interface IDefValueProvider {
    Object getDefValue(String fieldKey);
}
