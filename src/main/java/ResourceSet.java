/**
 * Held in GameState.resourceSet and read by BoardScreen.loadResources; no member is used.
 */
public final class ResourceSet {
}
