/* Stand-in for the platform: the base of a salary form plug-in. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;


public class SWCBaseFormPlugin extends AbstractFormPlugin implements kd.bos.form.control.events.ItemClickListener {
}
