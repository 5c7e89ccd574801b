/*
 * Holds the settings for one page-transition animation as text and fills them from a style string
 * that has already been split on ";". Each field starts with a default and is overwritten only
 * when parseStyle meets its key. The strings are turned into numbers later by getAnimation in
 * WebPageAnimationComponents, so a bad value fails there, not here. One instance is built for each
 * style string parsed.
 */
package com.alrivan.mmp.core.webcore.animation;

import com.alrivan.util.LogUtil;

/**
 * animation的attr 
 */
public class AnimationSytleSheet {
	private static final String tag = AnimationSytleSheet.class.getSimpleName();
	/**
	 * Stays null when no animation-type entry appears, and the builder treats null or empty as no
	 * animation. It may name several kinds at once, such as "alpha|scale".
	 */
	public String animation_type;

	/**
	 * Durations are read with Long.parseLong, so they must be whole milliseconds without the "f"
	 * suffix. The float fields go through Float.parseFloat, which accepts text like "1.0f".
	 */
	public String animation_alpha_duration = "500";
	public String animation_alpha_from = "1.0f";
	public String animation_alpha_to = "0.0f";

	/**
	 * Translate values are fractions of the view's own size: moving x from 0.0 to -1.0 slides the
	 * view left by its full width.
	 */
	public String animation_translate_duration = "500";
	public String animation_translate_x_from = "0.0f";
	public String animation_translate_x_to = "-1.0f";
	public String animation_translate_y_from = "0.0f";
	public String animation_translate_y_to = "0.0f";

	public String animation_scale_duration = "500";
	public String animation_scale_x_from = "1.0f";
	public String animation_scale_x_to = "0.5f";
	public String animation_scale_y_from = "1.0f";
	public String animation_scale_y_to = "0.5f";
	/**
	 * A pivot of 0.5, 0.5 is taken relative to the view itself, which is its middle.
	 */
	public String animation_scale_center_x = "0.5f";
	public String animation_scale_center_y = "0.5f";

	public String animation_rotate_duration = "500";
	public String animation_rotate_degrees_from = "0";
	public String animation_rotate_degrees_to = "-90";
	/**
	 * A pivot of 0.0, 1.0 is the bottom-left corner, and by default the view turns from 0 to -90
	 * degrees around it.
	 */
	public String animation_rotate_center_x = "0.0f";
	public String animation_rotate_center_y = "1.0f";

	/**
	 * The flip duration is read with Integer.parseInt. Only the direction "rightToLeft", in any
	 * letter case, counts as true.
	 */
	public String animation_flipPage_duration="2000";
	public String animation_flipPage_direction="rightToLeft";
	
	public void parseStyle(String[] styles) {
		LogUtil.i(tag, "parseStyle start, styles length is: " + styles.length + " ,data is: " + styles.toString());
		for (String s : styles) {
			// split(":") drops trailing empty strings, so "animation-type:" yields one part and is
			// skipped. A value that itself contains ":" yields three parts and is skipped too.
			String[] sty = s.split(":");
			if (sty != null && sty.length == 2) {
				// Keys are compared without regard to case but are not trimmed, so "
				// animation-type" with a leading space matches nothing. Unknown keys are ignored,
				// and when a key repeats, the last value wins.
				if ("animation-type".equalsIgnoreCase(sty[0])) {
					animation_type = sty[1];
				} else if ("animation-alpha-duration".equalsIgnoreCase(sty[0])) {
					animation_alpha_duration = sty[1];
				} else if ("animation-alpha-from".equalsIgnoreCase(sty[0])) {
					animation_alpha_from = sty[1];
				} else if ("animation-alpha-to".equalsIgnoreCase(sty[0])) {
					animation_alpha_to = sty[1];
				} else if ("animation-translate-duration".equalsIgnoreCase(sty[0])) {
					animation_translate_duration = sty[1];
				} else if ("animation-translate-x-from".equalsIgnoreCase(sty[0])) {
					animation_translate_x_from = sty[1];
				} else if ("animation-translate-x-to".equalsIgnoreCase(sty[0])) {
					animation_translate_x_to = sty[1];
				} else if ("animation-translate-y-from".equalsIgnoreCase(sty[0])) {
					animation_translate_y_from = sty[1];
				} else if ("animation-translate-y-to".equalsIgnoreCase(sty[0])) {
					animation_translate_y_to = sty[1];
				} else if ("animation-scale-duration".equalsIgnoreCase(sty[0])) {
					animation_scale_duration = sty[1];
				} else if ("animation-scale-x-from".equalsIgnoreCase(sty[0])) {
					animation_scale_x_from = sty[1];
				} else if ("animation-scale-x-to".equalsIgnoreCase(sty[0])) {
					animation_scale_x_to = sty[1];
				} else if ("animation-scale-y-from".equalsIgnoreCase(sty[0])) {
					animation_scale_y_from = sty[1];
				} else if ("animation-scale-y-to".equalsIgnoreCase(sty[0])) {
					animation_scale_y_to = sty[1];
				} else if ("animation-scale-center-x".equalsIgnoreCase(sty[0])) {
					animation_scale_center_x = sty[1];
				} else if ("animation-scale-center-y".equalsIgnoreCase(sty[0])) {
					animation_scale_center_y = sty[1];
				} else if ("animation-rotate-duration".equalsIgnoreCase(sty[0])) {
					animation_rotate_duration = sty[1];
				} else if ("animation-rotate-degrees-from".equalsIgnoreCase(sty[0])) {
					animation_rotate_degrees_from = sty[1];
				} else if ("animation-rotate-degrees-to".equalsIgnoreCase(sty[0])) {
					animation_rotate_degrees_to = sty[1];
				} else if ("animation-rotate-center-x".equalsIgnoreCase(sty[0])) {
					animation_rotate_center_x = sty[1];
				} else if ("animation-rotate-center-y".equalsIgnoreCase(sty[0])) {
					animation_rotate_center_y = sty[1];
				}
				else if ("animation-flipPage-duration".equalsIgnoreCase(sty[0])) {
					animation_flipPage_duration = sty[1];
				} else if ("animation-flipPage-direction".equalsIgnoreCase(sty[0])) {
					animation_flipPage_direction = sty[1];
				}
			}
		}
	}
}
