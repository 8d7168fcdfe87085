/* Stand-in for the platform: the keys of custom system parameters to read. */
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class CustomParam {
    private final Set<String> searchKeySet = new HashSet<>();

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
