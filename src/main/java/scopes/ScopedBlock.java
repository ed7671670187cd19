package scopes;

/** The scope a suspending action is invoked in. */
public interface ScopedBlock {
}
