/* Stand-in for the platform: the base of the salary cloud's list plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
}
