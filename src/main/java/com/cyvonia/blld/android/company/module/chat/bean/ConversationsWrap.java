/*
 * Wraps a list of conversations in one object; the constructor keeps the given list reference.
 */
package com.cyvonia.blld.android.company.module.chat.bean;

import java.util.ArrayList;

public class ConversationsWrap {

	public ArrayList<Conversation> conversations;

	public ConversationsWrap(ArrayList<Conversation> conversations){
		this.conversations=conversations;
	}
}
