package callbacks;

/** Receives what a suspending action emits. */
public interface Callback {
}
