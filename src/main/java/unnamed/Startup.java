package unnamed;

/**
 * Made once as the engine starts; it holds no state of its own.
 */
public final class Startup {
}
