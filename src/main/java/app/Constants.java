package app;

/**
 * Shared constants of the launcher.
 */
public interface Constants {
}
