/*
 * Abstract thread type whose subclasses define prepare, execute and cancel.
 */
package screen;

public abstract class EventSink extends Thread {
    public abstract void prepare();

    public abstract void execute();

    public abstract void cancel();
}
