/*
 * Orders LabelValueObjects by case-sensitive String.compareTo on label, then by value when labels
 * match, with no label given special placement.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

/**
 * This is used to sort the label value objects alphabetically.
 */
public class LabelValueObjectComparatorFull implements Comparator<LabelValueObject> {

	/**
	 * Comparison is by UTF-16 code unit, so "Zebra" sorts before "apple".
	 */
	@Override
	public int compare(LabelValueObject c1, LabelValueObject c2) {
		String c1Label = c1.getLabel();
		String c2Label = c2.getLabel();
		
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
