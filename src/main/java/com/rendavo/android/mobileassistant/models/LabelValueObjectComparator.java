/*
 * Orders LabelValueObjects with the exact label "United States of America" ahead of all others,
 * then by case-sensitive String.compareTo on label, breaking ties by value.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

/**
 * This is used to sort the label value objects alphabetically. USA is the first index.
 */
public class LabelValueObjectComparator implements Comparator<LabelValueObject> {

	/**
	 * Labels and values must be non-null. Example: "Canada" against "United States of America"
	 * returns 1 from the second check; two equal labels fall through to comparing values.
	 */
	@Override
	public int compare(LabelValueObject c1, LabelValueObject c2) {
		String c1Label = c1.getLabel();
		String c2Label = c2.getLabel();
		
		if (c1Label.equals("United States of America") && !c2Label.equals("United States of America")) {
			return -1;
		}
		
		if (c2Label.equals("United States of America") && !c1Label.equals("United States of America")) {
			return 1;
		}
		
		int compareResult = c1Label.compareTo(c2Label);
		
		if (compareResult == 0) {
			String c1Value = c1.getValue();
			String c2Value = c2.getValue();
			
			return c1Value.compareTo(c2Value);
		} else {
			return compareResult;
		}
	}
	
}
