/* Stand-in for the platform: list rows about to be packed for the browser. */
package kd.bos.entity.datamodel.events;

public class BeforePackageDataEvent {
}
