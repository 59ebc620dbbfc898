/*
 * Carries a server response with a list of game subscription entries alongside the shared
 * HactarResponse fields.
 */
package net.alromex.protocols.json.play;

import java.util.List;

import net.alromex.protocols.json.session.HactarResponse;

public class CatalogResponse extends HactarResponse {
    private List<GameSubsInfoMsg> gamecatalog;

    public List<GameSubsInfoMsg> getGameCatalog() {
        return gamecatalog;
    }

    public void setGameCatalog(List<GameSubsInfoMsg> gamecatalog) {
        this.gamecatalog = gamecatalog;
    }

    @Override
    public String toString() {
        // A null list prints as "gamecatalog=[]"; a real list gets an extra pair of brackets, as
        // in "[[a, b]]".
        return "Catalog[gamecatalog=[" + (gamecatalog == null ? "" : gamecatalog) + "]," + super.toString() + "]";
    }
}
