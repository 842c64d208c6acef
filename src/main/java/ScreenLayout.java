/**
 * Shared screen metrics.
 */
public final class ScreenLayout {
    /**
     * Height in pixels of the title and label bars of a carousel (DiskScene).
     */
    public static int barHeight = 24;
}
