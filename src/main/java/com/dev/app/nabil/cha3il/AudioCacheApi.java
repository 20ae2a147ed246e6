package com.dev.app.nabil.cha3il;

/**
 * The type of a cache field that each screen holds; AudioCacheService implements it.
 */
public interface AudioCacheApi {
}
