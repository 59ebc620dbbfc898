/*
 * An EventObject subclass that adds nothing beyond the source it carries.
 */
package net.alromex.sgf;

import java.util.EventObject;

@SuppressWarnings("serial")
public class StopEditEvent extends EventObject
{
	public StopEditEvent(Object source) {
		super(source);
	}

}
