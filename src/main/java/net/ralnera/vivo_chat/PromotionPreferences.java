/*
 * Declares the promotion settings that AndroidAnnotations turns into a typed shared-preferences
 * wrapper, one stored key per method.
 */
package net.ralnera.vivo_chat;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface PromotionPreferences {
	int promotionId();
    long startDateTimestamp();
	long endDateTimestamp();
    long lastShowedDate();
    String promotionUrl();
    int maxShowingTimes();
	int showedTimes();
	
}
