package com.daldatix.objects;

/**
 * An enum whose constants carry a stable id, a display name and a description.
 */
public interface DaldatixEnum {
	String getUid();

	String getFriendlyName();

	String getDescription();
}
