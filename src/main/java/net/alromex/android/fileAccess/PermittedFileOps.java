/*
 * A serializable set of seven file-operation flags, stored in a map keyed by name and read through
 * one getter per flag; it has no setters after construction.
 */
package net.alromex.android.fileAccess;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.alromex.util.NoObfuscation;

public class PermittedFileOps implements Serializable, NoObfuscation{
    private Map<String, Boolean> allowedOps = new HashMap<>();

   public PermittedFileOps(boolean allowDirTraversal,
                           boolean allowOpen,
                           boolean allowRename,
                           boolean allowDelete,
                           boolean allowExport,
                           boolean allowMarkTsumego,
                           boolean allowHide){
        // The constructor stores every key, so each getter finds a non-null Boolean to unbox.
        allowedOps.put("allowDirTraversal", allowDirTraversal);
        allowedOps.put("allowOpen", allowOpen);
        allowedOps.put("allowRename", allowRename);
        allowedOps.put("allowDelete", allowDelete);
        allowedOps.put("allowExport", allowExport);
        allowedOps.put("allowMarkTsumego", allowMarkTsumego);
        allowedOps.put("allowHide", allowHide);
   }

    public boolean isAllowDelete() {
        return allowedOps.get("allowDelete");
    }

    public boolean isAllowExport() {
        return allowedOps.get("allowExport");
    }

    public boolean isAllowHide() {
        return allowedOps.get("allowHide");
    }

    public boolean isAllowMarkTsumego() {
        return allowedOps.get("allowMarkTsumego");
    }

    public boolean isAllowOpen() {
        return allowedOps.get("allowOpen");
    }

    public boolean isAllowRename() {
        return allowedOps.get("allowRename");
    }

    /**
     * Reads the key "allowDirTraversal", whose name differs from this getter's name.
     */
    public boolean isAllowTraversal() {
        return allowedOps.get("allowDirTraversal");
    }
}
