/* Stand-in for the platform: the base of a mobile form plug-in. */
package kd.bos.form.plugin;

import kd.bos.form.events.CustomEventArgs;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
    public void customEvent(CustomEventArgs evt) {
    }
}
