package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

/**
 * Orders contacts by primary email address.
 */
public class ContactComparatorEmailOnly implements Comparator<Contact> {

	public int compare(Contact object1, Contact object2) {
	
		// Contacts equal by name give 0, even when their addresses differ.
		if (object1.equals(object2))
		{
			return 0;
		}
				
		// extract the string portion for the comparison
		String stringValue1 = object1.getEmail().getAddress();
		
		// extract the string portion for the comparison
		String stringValue2 = object2.getEmail().getAddress();
		
		// the comparison function returns 0 if the addresses are equal
		// returns negative value if string1 is "less" than string2
		// and a positive value if string1 is "greater" than string2
		return  stringValue1.compareTo(stringValue2);
	}

}
