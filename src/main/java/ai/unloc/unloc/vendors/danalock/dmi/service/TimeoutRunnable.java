package ai.unloc.unloc.vendors.danalock.dmi.service;

class TimeoutRunnable implements Runnable {
    final TimeoutTask timeoutTask;

    TimeoutRunnable(TimeoutTask parent) {
        timeoutTask = parent;
    }

    @Override
    public void run() {
        // 999 is DMI_TIMEOUT in DmiService and is logged there as a lock timeout.
        timeoutTask.continuation.run(999);
    }
}
