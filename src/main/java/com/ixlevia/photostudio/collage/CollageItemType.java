/*
 * Kinds of item a collage can hold: none, text, image or sticker.
 */
package com.ixlevia.photostudio.collage;

enum CollageItemType {NONE, TEXT, IMAGE, STICKER};
