package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

public class ContactComparatorPhonesIncluded implements Comparator<Contact> {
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
				
		// Orders by name text. The same name text falls back to the primary phone in UI form.
		comp =  stringValue1.compareTo(stringValue2);
		if (comp == 0)
		{
		 comp += (object1.getPhone().toUIString()).compareTo(object2.getPhone().toUIString());
		}
		return comp;
	}
}
