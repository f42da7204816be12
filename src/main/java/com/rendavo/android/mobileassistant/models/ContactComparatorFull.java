package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

public class ContactComparatorFull implements Comparator<Contact>{

	/**
	 * Compares two objects of type Contact and considers them
	 * not equal if any part of the associated data is different
	 * 
	 * @param object1 the first contact
	 * @param object2 the second contact
	 * @return 0 if equivalent all data
	 * the comparison of the data in text form if the names match but other data differs
	 * otherwise the comparison of the names
	 */
	public int compare(Contact object1, Contact object2) {
		
		// extract the string portion for the comparison
		String stringValue1 = object1.getName().toString();
		
		// extract the string portion for the comparison
		String stringValue2 = object2.getName().toString();
		
		// Contacts equal by name give 0. With identical name text but any other data differing,
		// the primary email, the emails, the primary phone and the phones in text form decide.
		if (object1.equals(object2))
		{
			return 0;
		}
		else if(stringValue1.compareTo(stringValue2) == 0)//same name text: fall back to the rest of the data
		{
			if(!(object1.liteEquals(object2)))//If any piece of data in the object does not match then they are not equal
			{
				String data1 = "" + object1.getEmail() + object1.getEmails() + object1.getPhone() + object1.getPhones();
				String data2 = "" + object2.getEmail() + object2.getEmails() + object2.getPhone() + object2.getPhones();
				return data1.compareTo(data2);
			}
		}
		
		// Otherwise the result is the plain order of the name text.
		return  stringValue1.compareTo(stringValue2);
		
	}


	
}
