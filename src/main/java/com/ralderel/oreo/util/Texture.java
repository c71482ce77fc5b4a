/*
 * Lists the selectable textures. Each one pairs an Android drawable resource id with the blend
 * mode used to combine it with an image and a display name. Declaration order fixes the order of
 * ordinal() and values().
 */
package com.ralderel.oreo.util;

import com.ralderel.oreo.R;

public enum Texture {

	/**
	 * NONE carries resource id 0, which Android never assigns to a real resource, so it has no
	 * drawable to load.
	 */
	NONE(0,TextureBlend.MULTIPLY, "None"),
	PAPER(R.drawable.texture_01_paper_multiply, TextureBlend.MULTIPLY, "Paper"),
	GLITTER(R.drawable.texture_02_glitter_hardlight, TextureBlend.HARDLIGHT, "Glitter"),
	HALFTONE(R.drawable.texture_03_halftone_multiply, TextureBlend.MULTIPLY, "Halftone"),
	LEATHER(R.drawable.texture_04_leather_multiply, TextureBlend.MULTIPLY, "Leather"),
	SPARKLES(R.drawable.texture_05_sparkles_hardlight, TextureBlend.HARDLIGHT, "Sparkles"),
	RAINBOW(R.drawable.texture_06_rainbow_hardlight, TextureBlend.HARDLIGHT, "Rainbow"),
	WOOD(R.drawable.texture_07_wood_multiply, TextureBlend.MULTIPLY, "Wood"),
	POLKADOT(R.drawable.texture_08_polka_dots_multiply, TextureBlend.MULTIPLY, "Polka dots"),
	WEAVE(R.drawable.texture_09_weave_hardlight, TextureBlend.HARDLIGHT, "Weave"),
	JEANS(R.drawable.texture_10_jeans_hardlight, TextureBlend.HARDLIGHT, "Jeans"),
	VINTAGE(R.drawable.texture_11_vintage_hardlight, TextureBlend.HARDLIGHT, "Vintage"),
	WATERCOLOR(R.drawable.texture_12_watercolor_multiply, TextureBlend.MULTIPLY, "Watercolor"),
	CROSS(R.drawable.texture_13_cross_multiply, TextureBlend.MULTIPLY, "Cross"),
	CARDBOARD(R.drawable.texture_14_cardboard_multiply, TextureBlend.MULTIPLY, "Cardboard");
	
	/**
	 * Set once in the constructor and exposed only through getters.
	 */
	private TextureBlend blend;
	private int resId;
	private String name;

	private Texture(int resId, TextureBlend blend, String name) {
		this.resId = resId;
		this.blend = blend;
		this.name = name;
	}

	public int getResId() {
		return resId;
	}
	
	public TextureBlend getBlendMode() {
		return blend;
	}
	
	public String getName() {
		return name;
	}
}
