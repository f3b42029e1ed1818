package com.talrorel.ui;

import com.talrorel.Key;

/**
 * Represents an action associated with a key.
 */
public final class KeyAction {

	/**
	 * No action
	 */
	final static int NO_ACTION = 0;

	/**
	 * Action to make cursor blink
	 */
	public final static int BLINK_ACTION = 1;

	/**
	 * Action to refresh screen
	 */
	public final static int REFRESH_ACTION = 2;

	/**
	 * Action for non-interactive key symbol
	 */
	final static int SYMBOL_ACTION = 3;

	/**
	 * Action description
	 */
	private String myDesc;

	/**
	 * Key
	 */
	private Key myKey;

	/**
	 * Wait after key
	 */
	private boolean myIsWait;

	/**
	 * Action
	 */
	private int myAction;

	/**
	 * Symbol
	 */
	private String mySymbol;

	/**
	 * Key location (KeyEvent.KEY_LOCATION_...), 0 for any location
	 */
	private int myLocation;

	/**
	 * Construct KeyAction using key.
	 * 
	 * @param key The Key associated with the action
	 */
	public KeyAction(Key key) {
		myKey = key;
		// The key must not be null, since its string form becomes the default description.
		myDesc = key.toString();
		myIsWait = key.isWaitKey();
	}

	/**
	 * Construct KeyAction using key and setting waiting.
	 * 
	 * @param key The Key associated with the action
	 * @param isWait Wait after key
	 */
	public KeyAction(Key key, boolean isWait) {
		this(key);
		// The explicit flag overrides the default wait setting taken from the key.
		myIsWait = isWait;
	}

	/**
	 * Construct KeyAction using key and action.
	 * 
	 * @param key The Key associated with the action
	 * @param action The action that is associated with KeyAction
	 */
	public KeyAction(Key key, int action) {
		this(key);
		// The wait flag still comes from the key, so only the action differs from KeyAction(Key).
		myAction = action;
	}

	/**
	 * Construct KeyAction using action and description.
	 * 
	 * @param action The action that is associated with KeyAction
	 * @param desc The description associated with action
	 */
	public KeyAction(int action, String desc) {
		// There is no key, so processKey dispatches on the action alone and the wait flag stays
		// false.
		myAction = action;
		myDesc = desc;
	}

	/**
	 * Construct KeyAction using symbol and description.
	 * 
	 * @param symbol The symbol
	 * @param desc Description on key
	 */
	public KeyAction(String symbol, String desc) {
		// The symbol is sent as text by processKey when neither a key nor REFRESH_ACTION applies.
		myAction = SYMBOL_ACTION;
		mySymbol = symbol;
		myDesc = desc;
	}

	/**
	 * Get the key.
	 * 
	 * @return The key associated with the KeyAction
	 */
	public Key getKey() {
		return myKey;
	}

	/**
	 * Get the action.
	 * 
	 * @return The action associated with the KeyAction
	 */
	public int getAction() {
		return myAction;
	}

	/**
	 * Get symbol.
	 * 
	 * @return Symbol
	 */
	public String getSymbol() {
		return mySymbol;
	}

	/**
	 * Is key followed by wait?
	 * 
	 * @return Is wait?
	 */
	public boolean isWait() {
		return myIsWait;
	}

	/**
	 * Get the key location.
	 * 
	 * @return The key location, 0 for any location
	 */
	public int getLocation() {
		return myLocation;
	}

	/**
	 * Set the key location.
	 * 
	 * @param location The key location, 0 for any location
	 */
	void setLocation(int location) {
		myLocation = location;
	}

	/**
	 * Get action description as a string.
	 */
	public String toString() {
		return myDesc;
	}
}
