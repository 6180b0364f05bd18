/*
 * Static wrapper around android.os.Trace; abstract and package-private, so it is neither
 * instantiated nor visible outside component.wrap.
 */
package component.wrap;

/**
 * Opens and closes android.os.Trace sections; each begin needs one end on the same thread.
 */
abstract class Trace {
    static void begin(String sectionName) {
        android.os.Trace.beginSection(sectionName);
    }

    static void end() {
        android.os.Trace.endSection();
    }
}
