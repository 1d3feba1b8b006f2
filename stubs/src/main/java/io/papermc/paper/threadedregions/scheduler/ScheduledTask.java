// Stand-in for Paper's schedulers (stubs/, see README): a task of the region, global, async or entity
// scheduler.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
    boolean isCancelled();
}
