package ai.unloc.unloc.usdk;

/**
 * A job with a name, for queues and logs. Running it runs its body.
 */
public class NamedRunnable implements Runnable {
    private final String name;
    private final Runnable body;

    public NamedRunnable(String name, Runnable body) {
        this.name = name;
        this.body = body;
    }

    @Override
    public void run() {
        body.run();
    }

    @Override
    public String toString() {
        return name;
    }
}
