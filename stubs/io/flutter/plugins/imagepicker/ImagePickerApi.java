package io.flutter.plugins.imagepicker;

/**
 * Stand-in for the image_picker Flutter plugin's generated API, with only the member that
 * ValueSupplier calls.
 */
public interface ImagePickerApi {
    Companion Companion = new Companion();

    final class Companion {
        private Companion() {}

        /** The plugin's message codec; the stand-in has none, so it is a plain object. */
        public Object g() {
            return new Object();
        }
    }
}
