package com.daldatix.metrics

/**
 * Contains constants for tag names related to Live Config.
 */
object LiveConfigTags {

	/**
	 * A tag with this name must exist, and have a corresponding value of "true" (see LIVE_CONFIG_ENABLED_VALUE).
	 * The existence of this tag with the expected value signals that this device has live config enabled.
	 */
	val LIVE_CONFIG_TAG = "live-config"
	/**
	 * Tag values are strings, so this is the text that LIVE_CONFIG_TAG must carry to mark live
	 * config enabled; changing it changes which existing tag values count as enabled.
	 */
	val LIVE_CONFIG_ENABLED_VALUE = "true"

	/**
	 * A user friendly name for the device. Like the name of the device in its own configuration, or the DNS name.
	 */
	val DISPLAY_NAME_TAG = "display-name"

	/**
	 * When creating an alert, this tag is used to decide what Display Type class to set it on.
	 */
	val DISPLAY_TYPE_TAG = "im.dstype.displayType"

	/**
	* A comma separated list of tags that should be used as part of the identity for this component.
	 */
	val IDENTITY_TAGS_TAG = "im.identity-tags";
}
