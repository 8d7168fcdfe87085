/* Stand-in for the platform: the print service; its cache marks print services in use. */
package kd.bos.mservice.print;

import kd.bos.cache.DistributeSessionlessCache;


public class PrintServiceImp {
    private static final DistributeSessionlessCache distributeCache = new DistributeSessionlessCache();
}
