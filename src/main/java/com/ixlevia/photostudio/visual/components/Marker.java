package com.ixlevia.photostudio.visual.components;

/**
 * Marker interface for items.
 *
 */
public interface Marker {
}
