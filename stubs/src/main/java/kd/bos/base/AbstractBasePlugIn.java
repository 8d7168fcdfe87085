/* Stand-in for the platform: the base of a plug-in of a base-data or dynamic form. */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
