/* Stand-in for the platform: hears the packing of grid cells for the client. */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
