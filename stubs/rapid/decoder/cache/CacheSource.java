// Stand-in for rapid.decoder's CacheSource (not served): where a decoded bitmap came from; nothing is cached here.
package rapid.decoder.cache;

public enum CacheSource {
    NOT_CACHED
}
