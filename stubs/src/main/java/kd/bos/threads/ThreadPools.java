/* Stand-in for the platform: thread pools; the stand-in runs a task at once on the calling thread. */
package kd.bos.threads;


public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String poolName, Runnable task) {
        task.run();
    }
}
