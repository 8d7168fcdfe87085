/* Stand-in for the platform: dynamic control metadata being loaded. */
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}
