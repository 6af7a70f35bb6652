/*
 * Holds shared lookup tables: tab type keys, string resource ids for the section titles of each
 * screen, and a color palette. It also has two prefix tests that tell whether a URL belongs to the
 * app's own site.
 */
package com.welmenex.irib;

import com.welmenex.mobiletv.Namaz.R;

import java.util.Random;

public final class AppConstants {
	/**
	 * Four keys; tv, radio and webcam come first, in the same order as the three entries of
	 * sectionCounts.
	 */
	public static final String[] tabTypes = {
			"tv",
			"radio",
			"webcam",
			"provider"
	};

	// market activity
	public static int[] marketSectionTitles = {
			R.string.market_section_home,
			R.string.market_section_categories,
			R.string.market_section_news,
			R.string.market_section_providers
	};

	public static int[] marketTabTitles = {
			R.string.market_section_home,
			R.string.market_section_categories,
			R.string.market_section_news,
			R.string.market_section_providers
	};

	// profile
	public static int[] profileSectionTitles = {
			R.string.profile_section_info,
			R.string.profile_section_purchases,
			R.string.profile_section_subscriptions,
			R.string.profile_section_favorites
	};

	// provider
	public static int[] providerSectionTitles = {
			R.string.provider_section_categories,
			R.string.provider_section_products,
	};

	// product
	public static int[] productSectionTitles = {
			R.string.product_section_desc,
			R.string.product_section_cast,
			R.string.product_section_related,
			R.string.product_section_review
	};

	/**
	 * Same as productSectionTitles except that the third tab lists the pack's products instead of
	 * related ones.
	 */
	public static int[] productPackSectionTitles = {
			R.string.product_section_desc,
			R.string.product_section_cast,
			R.string.product_section_pack_products,
			R.string.product_section_review
	};

	// person
	public static int[] personSectionTitles = {
			R.string.person_section_bio,
			R.string.person_section_gallery,
			R.string.person_section_activities
	};

	// Tv
	public static int[] tvSectionTitles = {
			R.string.tv_section_sarasari,
			R.string.tv_section_international,
			R.string.tv_section_ostani
	};

	// Radio
	public static int[] radioSectionTitles = {
			R.string.radio_section_sarasari,
			R.string.radio_section_international,
			R.string.radio_section_ostani
	};

	// Webcam
	public static int[] webcamSectionTitles = {
			R.string.webcam_section_relegious
	};

	// number of sections for tv, radio and webcam
	public static int[] sectionCounts = {
			tvSectionTitles.length,
			radioSectionTitles.length,
			webcamSectionTitles.length
	};

	public static int[] channelSectionTitles = {
			R.string.channel_section_programs,
			R.string.channel_section_play,
			R.string.channel_section_about
	};

	/**
	 * Sixteen color resource ids from which randomMaterialColor draws.
	 */
	public static int[] materialColors = {
			R.color.md_red800,
			R.color.md_pink800,
			R.color.md_purple800,
			R.color.md_indigo800,
			R.color.md_lightblue800,
			R.color.md_cyan800,
			R.color.md_teal800,
			R.color.md_green800,
			R.color.md_lightgreen800,
			R.color.md_lime800,
			R.color.md_yellow800,
			R.color.md_orange800,
			R.color.md_deeporange800,
			R.color.md_brown800,
			R.color.md_grey800,
			R.color.md_bluegrey800
	};

	/**
	 * nextInt(16) yields 0 to 15, so every color can be picked; because the caller passes in the
	 * Random, it can reuse one or seed it for a repeatable sequence.
	 */
	public static int randomMaterialColor(Random random) {
		return materialColors[random.nextInt(materialColors.length)];
	}

	public static boolean isMobileTvUrl(String url) {
		return url.startsWith("http://streamapp.example") || url.startsWith("streamapp");
	}

	public static boolean isMobileTvWebUrl(String url) {
		return isMobileTvUrl(url) && url.contains("/web");
	}
}
