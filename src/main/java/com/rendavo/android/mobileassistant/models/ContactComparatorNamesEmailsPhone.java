package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

public class ContactComparatorNamesEmailsPhone implements Comparator<Contact> {
	public int compare(Contact object1, Contact object2) {
		
		int comp = 0;
		
		// extract the string portion for the comparison
		String stringValue1 = object1.getName().toString();
		
		// extract the string portion for the comparison
		String stringValue2 = object2.getName().toString();
		
		// Gives 0 only when the names are equal and the email addresses and primary phones both
		// match.
		if ((object1.equals(object2))&&
		   (object1.getEmail().getAddress().equals(object2.getEmail().getAddress()))&&
		   (object1.getPhone().equals(object2.getPhone())) )
		{
			return 0;
		}
				
		// names are compared first, then email addresses
		comp +=  stringValue1.compareTo(stringValue2);
		if (comp == 0)
		{
		  comp +=   object1.getEmail().getAddress().compareTo(object2.getEmail().getAddress());
		}
		if (comp == 0)
		{
		  comp += (object1.getPhone().toUIString()).compareTo(object2.getPhone().toUIString());
		}
		return comp;
	}
}
