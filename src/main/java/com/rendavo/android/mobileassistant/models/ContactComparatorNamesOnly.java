package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

public class ContactComparatorNamesOnly implements Comparator<Contact> {
	public int compare(Contact object1, Contact object2) {
		
		int comp = 0;
		
		// extract the string portion for the comparison
		String stringValue1 = object1.getName().toString();
		
		// extract the string portion for the comparison
		String stringValue2 = object2.getName().toString();
		
		if (object1.equals(object2))
		{
			return 0;
		}
				
		// Orders by name text. Different contacts with the same name text are ordered by identity
		// hash, so the order stays consistent both ways.
		comp =  stringValue1.compareTo(stringValue2);
		if (comp == 0)
		{
		   int h1 = System.identityHashCode(object1);
		   int h2 = System.identityHashCode(object2);
		   comp = h1 < h2 ? -1 : (h1 == h2 ? 0 : 1);
		}
		return comp;
	}
}
