/*
 * Flattens a SAX parse into DemeterResponse entries, each pairing an element name with text read
 * while that element is the most recently opened one. startElement sets the name, characters adds
 * an entry, and endElement clears both. Whitespace between a parent's opening tag and its first
 * child is therefore recorded under the parent's name.
 */
package com.rendavo.android.mobileassistant.models.validation;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler
{
	private String message;
	private String qname;
	/**
	 * Created on the first entry, so it stays null when no text was seen. A handler reused for
	 * another parse keeps appending to the same list.
	 */
	private List<DemeterResponse> responses;

	@Override
	public void startElement(String uri, String localName, String elementName, Attributes attributes)
	{
		
		qname = elementName;
	
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		
		message = new String(ch, start,length );
	
		// SAX may split one element's text over several callbacks, giving several entries. Text
		// outside an open element is skipped.
		if(message.length() > 0 && qname != null)
		{
			DemeterResponse demResponse = new DemeterResponse();
			demResponse.setResponseName(qname);
			demResponse.setMessage(message);
			if(responses == null)
			{
				responses = new ArrayList<DemeterResponse>();
			}
			responses.add(demResponse);
		}
	
	}
	
	@Override
	public void endElement(String uri, String localName, String elementName)
	{
		
		message = null;
		qname = null;
	}

	public List<DemeterResponse> getResponses()
	{
		return this.responses;
	}
	
	public void setResponses(List<DemeterResponse> responses)
	{
		this.responses = responses;
	}
	
	
	

}
