/* Stand-in for the platform: the base of the salary cloud's form plug-ins; it hears toolbar item clicks. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCBaseFormPlugin extends AbstractFormPlugin implements ItemClickListener {
}
