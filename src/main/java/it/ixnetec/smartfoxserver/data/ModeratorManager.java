package it.ixnetec.smartfoxserver.data;

import java.util.Collection;
import java.util.LinkedList;

/**
 * The moderators of a zone, read from its <Moderators status="on"> block.
 */
public class ModeratorManager {
	private boolean isActive;
	private LinkedList modList;

	public ModeratorManager(boolean isActive) {
		this.isActive	= isActive;
		modList			= new LinkedList();
	}

	public void addModerator(Moderator m) {
		modList.add(m);
	}

	public boolean getIsActive() {
		return isActive;
	}

	public Collection getModList() {
		// Returns the live list, so moderators added later through addModerator show up in it.
		return modList;
	}
}
