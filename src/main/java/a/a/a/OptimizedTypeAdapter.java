package a.a.a;

/**
 * Marker of the optimized (generated, reflection-free) Gson type adapters.
 */
public interface OptimizedTypeAdapter {
}
