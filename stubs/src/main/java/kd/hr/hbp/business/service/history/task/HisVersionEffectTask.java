/* Stand-in for the platform: the history-version effect task. It makes the given versions of an entity the current
 * ones in the store (the version named by boid becomes current, its siblings do not) and calls the entity's effect
 * hooks, named under "hisEffectPlugins" in its metadata, around that work. */
package kd.hr.hbp.business.service.history.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectAfterTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;

public class HisVersionEffectTask {
    public static void run(String entity, Object... versionIds) throws ReflectiveOperationException {
        List<DynamicObject> bos = new ArrayList<>();
        for (DynamicObject v : Store.load(entity, new QFilter("id", "in", versionIds))) {
            for (DynamicObject sibling : Store.load(entity, new QFilter("boid", "=", v.get("boid")))) {
                sibling.set("iscurrentversion", DynamicObject.toLong(sibling.getPkValue()) == DynamicObject.toLong(v.getPkValue()));
                Store.save(sibling);
            }
            bos.add(Store.ref(entity, v.get("boid")));
        }
        HisVersionEffectTaskParam param = new HisVersionEffectTaskParam(entity, bos);
        List<IHisVersionEffectPlugin> hooks = new ArrayList<>();
        for (Object name : Meta.raw(entity).getJSONArray("hisEffectPlugins")) {
            hooks.add((IHisVersionEffectPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance());
        }
        hooks.forEach(h -> h.beforeTransaction(new HisEffectBeforeTransactionArgs(param)));
        hooks.forEach(h -> h.beforeDoEffect(new HisEffectBeforeDoEffectArgs(param)));
        hooks.forEach(h -> h.afterDoEffect(new HisEffectAfterDoEffectArgs(param)));
        hooks.forEach(h -> h.afterTransaction(new HisEffectAfterTransactionArgs(param)));
    }
}
