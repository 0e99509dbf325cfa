package com.ixlevia.photostudio.utils;

/**
 * Placeholder for the pre-Honeycomb runtime memory workaround, which later Android versions do not
 * need. HackBitmapFactory only creates it.
 */
public class RuntimeHack {
}
