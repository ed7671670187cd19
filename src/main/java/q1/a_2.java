package q1;

/** Returned by a suspending call that will resume its continuation later. */
public enum a_2 {
    COROUTINE_SUSPENDED
}
