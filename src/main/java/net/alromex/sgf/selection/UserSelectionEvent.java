/*
 * Event handed to UserSelectionListener with the changed UserSelection as source.
 */
package net.alromex.sgf.selection;

import java.util.EventObject;

public class UserSelectionEvent extends EventObject {
   public UserSelectionEvent(UserSelection eventSource) {
      super(eventSource);
   }
}
