package ai.unloc.unloc.vendors.danalock.dmi.service;

class TimeoutRunnable implements Runnable {
    final TimeoutTask timeoutTask;

    TimeoutRunnable(TimeoutTask parent) {
        timeoutTask = parent;
    }

    @Override
    public void run() {
        // DmiService logs DMI_TIMEOUT as a lock timeout.
        timeoutTask.continuation.run(DmiService.DMI_TIMEOUT);
    }
}
