package app.host;

/** Host of the core's effects; Core.onEffect treats it as the ReaderService. */
public interface ServiceHost {
}
