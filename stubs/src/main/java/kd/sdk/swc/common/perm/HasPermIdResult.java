/* Stand-in for the platform: the data a user may see: everything, or the ids listed. */
package kd.sdk.swc.common.perm;

import java.util.HashSet;
import java.util.Set;

public class HasPermIdResult {
    private final boolean allDataPerm;
    private final Set<Long> hasPermIds;

    public HasPermIdResult(boolean allDataPerm, Set<Long> hasPermIds) {
        this.allDataPerm = allDataPerm;
        this.hasPermIds = hasPermIds == null ? new HashSet<>() : hasPermIds;
    }

    public boolean hasAllDataPerm() {
        return allDataPerm;
    }

    public Set<Long> getHasPermIds() {
        return hasPermIds;
    }
}
