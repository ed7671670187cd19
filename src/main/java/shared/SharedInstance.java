package shared;

/** A fresh instance for each deferred value that asks for one. */
public final class SharedInstance {
}
