package io.flutter.plugins.urllauncher;

/**
 * Stand-in for the url_launcher Flutter plugin's generated API, with only the member that
 * ValueSupplier calls.
 */
public interface UrlLauncherApi {
    Companion Companion = new Companion();

    final class Companion {
        private Companion() {}

        /** The plugin's message codec; the stand-in has none, so it is a plain object. */
        public Object c() {
            return new Object();
        }
    }
}
