/* Stand-in for the platform: the filters that limit the base data an import may use in a column. */
package kd.swc.hsbp.business.imports.perm;

import kd.bos.orm.query.QFilter;

@FunctionalInterface
public interface IPermissionHandler {
    QFilter[] getQFilters();
}
