/*
 * Fixed event-name strings for tabs and buttons in the editing, sharing and home screens, grouped
 * by screen area. They are public static final String constants, so each class that reads them has
 * the value compiled in. A changed value therefore reaches a caller only once that caller is
 * recompiled.
 */
package com.ralderel.oreo.util;

public class FlurryConstant {

	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	/**
	 * Editor tab selections: filter, font, sticker, frame and doodle.
	 */
	public static final String TAB_FILTER = "Filter Tab CLicked";
	public static final String TAB_FONT = "Font Tab CLicked";
	public static final String TAB_STICKER = "Sticker Tab Clicked";
	public static final String TAB_FRAME = "Frame Tab CLicked";
	public static final String TAB_DOODLE = "Doodle Tab Clicked";

	/**
	 * One name for each filter choice, including the no-filter option.
	 */
	public static final String BUTTON_FILTER_FIELD = "Filter Field CLicked";
	public static final String BUTTON_FILTER_AMATORKA = "Filter Amatorka CLicked";
	public static final String BUTTON_FILTER_SUNRISE = "Filter Sunrise CLicked";
	public static final String BUTTON_FILTER_BRICK = "Filter Brick CLicked";
	public static final String BUTTON_FILTER_OCEAN = "Filter Ocean CLicked";
	public static final String BUTTON_FILTER_SCENIC = "Filter Scenic CLicked";
	public static final String BUTTON_FILTER_AUTUMN = "Filter Autumn CLicked";
	public static final String BUTTON_FILTER_EXPRESSO = "Filter Expresso CLicked";
	public static final String BUTTON_FILTER_GINGER = "Filter Ginger CLicked";
	public static final String BUTTON_FILTER_MONO = "Filter Mono CLicked";
	public static final String BUTTON_FILTER_CHROME = "Filter Chrome CLicked";
	public static final String BUTTON_FILTER_VINTAGE = "Filter Vintage CLicked";
	public static final String BUTTON_FILTER_SEPIA = "Filter Sepia CLicked";
	public static final String BUTTON_FILTER_NONE = "Filter None CLicked";

	/**
	 * A frame picked versus the frame removed.
	 */
	public static final String BUTTON_FRAME = "Frame Button CLicked";
	public static final String BUTTON_NONE_FRAME = "None Frame Button CLicked";

	/**
	 * Steps of adding and styling text: typing, style, colour, add, edit and done.
	 */
	public static final String BUTTON_FONT_TYPING = "Font Typing CLicked";
	public static final String BUTTON_FONT_STYLE = "Font Style CLicked";
	public static final String BUTTON_FONT_COLOR = "Font Color CLicked";
	public static final String BUTTON_FONT_ADD = "Font Add CLicked";
	public static final String BUTTON_FONT_EDIT = "Font Edit CLicked";
	public static final String BUTTON_FONT_DONE = "Font Done CLicked";

	/**
	 * Sticker download flow: choosing a cover, then asking to download, then confirming or
	 * cancelling.
	 */
	public static final String BUTTON_STICKER_COVER = "Sticker Cover Clicked";
	public static final String BUTTON_STICKER_DOWNLOAD = "Sticker Download Clicked";
	public static final String BUTTON_STICKER_DOWNLOAD_CONFIRM = "Sticker Download Confirm Clicked";
	public static final String BUTTON_STICKER_DOWNLOAD_CANCEL = "Sticker Download Cancel Clicked";

	/**
	 * Crop aspect ratios and confirming the crop.
	 */
	public static final String BUTTON_CROP_4_3 = "Crop 4:3 Clicked";
	public static final String BUTTON_CROP_1_1 = "Crop 1:1 Clicked";
	public static final String BUTTON_CROP_3_4 = "Crop 3:4 Clicked";
	public static final String BUTTON_CROP_CONFIRM = "Crop Done Clicked";

	public static final String BUTTON_DECORATION_CONFIRM = "Decoration Done Clicked";

	/**
	 * Share targets and the share panel itself.
	 */
	public static final String BUTTON_TWITTER_SHARE = "Share Twitter Clicked";
	public static final String BUTTON_EMAIL_SHARE = "Share Email Clicked";
	public static final String BUTTON_INSTAGRAM_SHARE = "Share Instagram Clicked";
	public static final String BUTTON_FACEBOOK_SHARE = "Share Facebook Clicked";
	public static final String BUTTON_SHARE_PANEL = "Share Panel Clicked";

	/**
	 * Buttons outside the editor: image sources, settings and home.
	 */
	public static final String BUTTON_LUMIS_IG = "Lumis Instagram Clicked";
	public static final String BUTTON_LIBRARY = "Library Clicked";
	public static final String BUTTON_CAMERA = "Camera Clicked";
	public static final String BUTTON_SETTING = "Setting Clicked";
	public static final String BUTTON_HOME = "Home Button Click";

}
