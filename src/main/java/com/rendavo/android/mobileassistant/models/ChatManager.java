package com.rendavo.android.mobileassistant.models;

import android.util.Log;

import com.rendavo.android.mobileassistant.models.communication.ChatHandler.ChatMessage;
import com.rendavo.android.mobileassistant.models.communication.ChatHandler.ChatNotification;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps each room's chat messages, keyed by room ID, plus a single waiting-room message. That
 * message is static, so every ChatManager instance shares it.
 */
public class ChatManager {
	public enum ESessionChatPermissionLevel { None, Moderator, All };
	private volatile Map<String, List<ChatMessage>> m_chatLog = new HashMap<String, List<ChatMessage>>();
	private static ChatMessage m_waitingRoomMessage;
	private ESessionChatPermissionLevel m_sessionChatPermissionLevel = ESessionChatPermissionLevel.All;

	public void initialize()
	{
		m_chatLog.clear();
	}
	/**
	 * get the local chat permission level
	 */
	public ESessionChatPermissionLevel getSessionChatPermissionLevel()
	{
		return m_sessionChatPermissionLevel;
	}
	/**
	 * set the local chat permission level
	 */
	public void setSessionChatPermissionLevel(ESessionChatPermissionLevel level)
	{
		m_sessionChatPermissionLevel = level;
	}
	/**
	 * Add a chat message to the list of messages within the room it came from
	 * @param message
	 */
	public void addChatMessage(ChatMessage message)
	{
		//make sure the room's list is initialized
		if (!m_chatLog.containsKey(message.getGroupID()))
		{
			// Lists are created on first use and messages are appended in arrival order, so the
			// last element is always the latest one that peekLatestMessage returns.
			m_chatLog.put(message.getGroupID(), new LinkedList<ChatMessage>());
		}
		
		//add the message to the room
		m_chatLog.get(message.getGroupID()).add(message);
	}
	 
	/**
	 * Synchronized on the class because the waiting-room message is static and shared by all
	 * instances.
	 */
	public static synchronized void setWaitingRoomMessage(ChatMessage message){
		ChatManager.m_waitingRoomMessage = message;
	}
	public static synchronized ChatMessage getWaitingRoomMessage(){
		return ChatManager.m_waitingRoomMessage;
	}
	 
	/**
	 * Get all the chat messages within a single room
	 * @param roomID
	 */
	public List<ChatMessage> getMessages(String roomID)
	{
		// Side effect: an unknown room gets an empty list added to the log. The caller gets the
		// stored list itself, so changing it changes the log.
		if (!m_chatLog.containsKey(roomID))
		{
			m_chatLog.put(roomID, new LinkedList<ChatMessage>());
		}
		
		return m_chatLog.get(roomID);
	}
	
	public ChatMessage peekLatestMessage(String roomID)
	{
		// Unlike getMessages, this never adds an entry. It returns null for unknown or empty
		// rooms.
		if (m_chatLog.containsKey(roomID))
		{
			List<ChatMessage> messages = m_chatLog.get(roomID);
			if (messages.size() > 0)
			{
				return messages.get(messages.size() - 1);
			}
		}
		
		return null;
	}
	
	/**
	 * Mark all messages in a single room as read, along with the waiting room message
	 * @param roomID
	 */
	public void markRoomMessagesRead(String roomID)
	{
		List<ChatMessage> roomMessages = getMessages(roomID);
		for (ChatMessage message : roomMessages)
		{
			message.markAsRead();
		}
		// The shared waiting-room message is marked too, so marking any one room also clears its
		// unread state.
		if(m_waitingRoomMessage != null)
		{
			m_waitingRoomMessage.markAsRead();
		}
	}
	
	/**
	 * Mark all messages in the application as read
	 */
	public void markAllMessagesRead()
	{
		// Safe to iterate keySet here: markRoomMessagesRead only looks up keys that already exist,
		// so getMessages never inserts during the loop.
		for (String roomID : m_chatLog.keySet())
		{
			markRoomMessagesRead(roomID);
		}
	}
	
	/**
	 * Determines if a given room has new (unread) messages in it.
	 * 
	 * @param roomID
	 * @return		true if the room has unread messages, false otherwise
	 */
	public boolean doesRoomHaveNewMessages(String roomID)
	{
		// For an unknown room this creates an empty list and returns false.
		for (ChatMessage message : getMessages(roomID))
		{
			if (!message.hasBeenRead())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Determines if the application as a whole has new (unread) messages in any room.
	 * 
	 * @return		true if there are any unread messages
	 */
	public boolean doesAppHaveNewMessages()
	{
		for (String roomID : m_chatLog.keySet())
		{
			if (doesRoomHaveNewMessages(roomID))
			{
				return true;
			}
		}
		// Rooms are checked first. The waiting-room message still counts as unread even when every
		// room is read.
		if(m_waitingRoomMessage != null){
			if(!m_waitingRoomMessage.hasBeenRead()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts the number of unread messages for the given rooms.
	 * 
	 * @param rooms
	 * @return		the number of unread messages
	 */
	public int countUnreadMessages(List<ConferenceRoom> rooms)
	{
		int count = 0;
		
		for (ConferenceRoom room : rooms)
		{
			Log.i("chat debug", "counting messages in room: " + room.getName());
			// Uses get rather than getMessages so that counting never creates entries. Unknown
			// rooms add 0, and the waiting-room message is not counted.
			List<ChatMessage> messages = m_chatLog.get(room.getRoomID());
			if (messages != null && !messages.isEmpty())
			{
				Log.i("chat debug", "the list of messages was not empty!");
				for (ChatMessage message : messages)
				{
					Log.i("chat debug", "counting message: " + message.getMessage());
					Log.i("chat debug", "message has been read: " + message.hasBeenRead());
					if (!message.hasBeenRead())
					{
						count++;
					}
				}
			}
			else
			{
				Log.i("chat debug", "the list of messages is empty!");
			}
		}
		
		return count;
	}
	
	/**
	 * Given a list of rooms, this filters out all the ones that have no messages (except for chat rooms)
	 * 
	 * @param rooms
	 * @return	a list of rooms that are chat rooms or have at least one message in them
	 */
	public List<ConferenceRoom> filterOnlyRoomsWithMessages(List<ConferenceRoom> rooms)
	{
		List<ConferenceRoom> filtered = new ArrayList<ConferenceRoom>();
		// A null or empty room list yields an empty result.
		if (rooms != null && !rooms.isEmpty())
		{
			for (ConferenceRoom room : rooms)
			{
				//always keep chat rooms, even without messages
				if (room.isChatRoom() || getMessages(room.getRoomID()).size() > 0)
				{
					filtered.add(room);
				}
			}
		}
		else
		{
			Log.i("chat debug", "the list of rooms is empty!");
		}
		
		return filtered;
	}
	
	/**
	 * Removes all messages associated with the given room.  Messages are not saved and there is currently
	 * no mechanism for recovering removed messages.
	 * 
	 * @param roomID
	 */
	public void removeAllMessagesForRoom(String roomID)
	{
		// Null or empty IDs are ignored. After removal the room's unread state is gone, and a
		// later getMessages call starts it again with an empty list.
		if (roomID == null || roomID.length() == 0)
		{
			return;
		}
		
		m_chatLog.remove(roomID);
	}
	
	/**
	 * Organize a set of participants by the first letter of their last name.  Participants
	 * with an empty last name are sorted by their full display name.  The local participant
	 * is left out.
	 * 
	 * If the first character of the last name is not a letter, all participants with such names
	 * are sorted into the "other" category (currently represented by a "#" symbol in the map).
	 * 
	 * @param participants
	 */
	public static Map<String, List<ConferenceParticipant>> sortParticipants(List<ConferenceParticipant> participants)
	{
		Map<String, List<ConferenceParticipant>> sortedParticipants = new HashMap<String, List<ConferenceParticipant>>();
		
		for (ConferenceParticipant participant : participants)
		{
			String lastName;
			
			if ("Participant".equals(participant.getDisplayName()) ||
					participant.getDisplayName().getLastName() == null ||
					participant.getDisplayName().getLastName().length() <= 0)
			{
				// A null or empty last name falls back to the whole display name for both
				// bucketing and ordering.
				lastName = participant.getDisplayName().toString();
			}
			else
			{
				lastName = participant.getDisplayName().getLastName();
			}
			
			//We don't want to display ourselves.
			if (participant.isLocal())
			{
				// The name is worked out before this check, but the local participant is never put
				// in any bucket.
				continue;
			}
			
			// An empty name, or one starting with a non-letter, goes to "#". For example "smith"
			// goes to "S" and "_x" goes to "#".
			String firstLetter = (lastName.length() > 0 ? lastName.substring(0, 1) : "#");
			if (!Character.isLetter(firstLetter.charAt(0)))
			{
				//put weird last names, or people with no last name in the "other" category
				firstLetter = "#";
			}
			else
			{
				//uppercase first letter
				firstLetter = firstLetter.toUpperCase();
			}
			if (!sortedParticipants.containsKey(firstLetter))
			{
				sortedParticipants.put(firstLetter, new ArrayList<ConferenceParticipant>());
			}
			
			sortedParticipants.get(firstLetter).add(participant);
		}
		
		for (String key : sortedParticipants.keySet())
		{
			// Each bucket is ordered by the same key used for bucketing. String.compareTo is
			// case-sensitive, so "Smith" sorts before "sato".
			Collections.sort(sortedParticipants.get(key), new Comparator<ConferenceParticipant>(){
				@Override
				public int compare(ConferenceParticipant lhs, ConferenceParticipant rhs) {
					String lhsString, rhsString;
					
					if ("Participant".equals(lhs.getDisplayName()) ||
							lhs.getDisplayName().getLastName() == null ||
							lhs.getDisplayName().getLastName().length() <= 0)
					{
						lhsString = lhs.getDisplayName().toString();
					}
					else
					{
						lhsString = lhs.getDisplayName().getLastName();
					}
					
					if ("Participant".equals(rhs.getDisplayName()) ||
							rhs.getDisplayName().getLastName() == null ||
							rhs.getDisplayName().getLastName().length() <= 0)
					{
						rhsString = rhs.getDisplayName().toString();
					}
					else
					{
						rhsString = rhs.getDisplayName().getLastName();
					}
					
					return lhsString.compareTo(rhsString);
				}
				
			});
		}
		
		return sortedParticipants;
	}
	
	/**
	 * Sort a list of keys which represent letters of the alphabet.  The special key "#" is always
	 * put in front.
	 * 
	 * @param map
	 */
	public static List<String> sortParticipantKeys(Map<String, List<ConferenceParticipant>> map)
	{
		List<String> keyList = new ArrayList<String>(map.keySet());
		// Map keys are unique, so at most one "#" exists. It goes first and the rest follow String
		// order, e.g. ["#", "A", "B"].
		Collections.sort(keyList, new Comparator<String>(){
			@Override
			public int compare(String lhs, String rhs) {
				if (lhs.equals("#"))
				{
					return -1;
				}
				else if (rhs.equals("#"))
				{
					return 1;
				}
				else
				{
					return lhs.compareTo(rhs);
				}
			}
		});
		
		return keyList;
	}
	
	/**
	 * Shortform method to list the members of a chat room.  Does not provide a full listing of all members:
	 * rooms with more than 2 members list the latest sender (or the first member) and then "x others".
	 * @param room
	 */
	public String shortFormatChatMembers(ConferenceRoom room)
	{
		// A null room yields an empty string.
		String longChatName = "";
		if (room != null)
		{
			// The sender stays null when the room has no messages or the sender is not found in
			// the room.
			ChatMessage nameMessage = peekLatestMessage(room.getRoomID());
			ConferenceParticipant senderMember = null;
			if (nameMessage != null)
			{
				senderMember = room.getParticipantById(nameMessage.getSourceID());
			}
			
			// The main room is matched by identity, not by ID.
			if (room == MeetingControl.getInstance().getParticipantManager().getMainRoom())
			{
				 longChatName = AppClass.getContext().getString(R.string.All) + " " + AppClass.getContext().getString(R.string.MainRoom);
			}
			else if (room.getMembers().size() <= 2)
			{
				// Only members that can chat are listed, so a two-member room may show one name or
				// none.
				List<String> names = new ArrayList<String>();
				for (ConferenceParticipant member : room.getMembers())
				{
					if(member.canChat())
					{
						names.add(member.getDisplayName().toString());
					}
				}
				
				Collections.sort(names);
				longChatName =  StringUtils.join(names, " & ");
			}
			else if (senderMember != null)
			{
				// The latest sender leads, e.g. five members with latest sender "Ann" give "Ann &
				// 4 others" (localized).
				longChatName = senderMember.getDisplayName().toString() + " & " + (room.getMembers().size() - 1) +
								" " + AppClass.getContext().getString(R.string.others);
			}
			else
			{
				// With no known sender, the first member leads instead.
				longChatName = room.getMembers().get(0).getDisplayName().toString() + " & " + (room.getMembers().size() - 1) +
								" " + AppClass.getContext().getString(R.string.others);
			}
		}
		
		return longChatName;
	}
	
	/**
	 * Longform method to list the members of a chat room
	 * @param room
	 */
	public String longFormatChatMembers(ConferenceRoom room)
	{
		String longChatName = "";
		if (room != null)
		{
			List<String> names = new ArrayList<String>();
			for (ConferenceParticipant member : room.getMembers())
            {
				if(member.canChat())
				{
					names.add(member.getDisplayName().toString());
				}
            }
			
			Collections.sort(names);
			
			if(room == MeetingControl.getInstance().getParticipantManager().getMainRoom())
			{
				 longChatName = AppClass.getContext().getString(R.string.All) + " " 
						 		+ AppClass.getContext().getString(R.string.MainRoom);
			}
			else
			{
				// Commas go between names and " & " before the last one. ["Ann","Bob","Cy"] gives
				// "Ann, Bob & Cy", two names give "Ann & Bob", one gives "Ann", and none gives "".
				for (int i = 0; i < names.size(); ++i)
				{
					longChatName += names.get(i);
					if (i < names.size() - 2)
					{
						longChatName += ", "; 
					}
					else if (i < names.size() - 1)
					{
						longChatName += " & "; 
					}
				}
			}
		}
		
		return longChatName;
	}
	
	public void addChatNotification(ChatNotification chatNotification){
	}
	
}
