/*
 * The two ways a Texture's drawable can be blended, chosen for each constant.
 */
package com.ralderel.oreo.util;

public enum TextureBlend {

	MULTIPLY,HARDLIGHT
}
