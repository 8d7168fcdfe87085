/* Stand-in for the platform: background tasks run at once, in the caller's thread. */
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;


public class SWCThreadPoolFactory {
    public static Executor getCommonAsyncThreadpool() {
        return Runnable::run;
    }
}
