/*
 * Message describing one collection: id, visibility, level count, description and icon, exposed
 * only through getters with no setters.
 */
package net.alromex.protocols.json.play;

import lombok.Getter;

public class CollectionInfoMsg {
	@Getter
    private String id;
	@Getter
    private int visib;
	@Getter
    private int levels;
	@Getter
    private String desc;
	@Getter
    private String icon;

    @Override
    public String toString() {
        return "CollectionInfo[id=" + id + ",visib=" + visib + ",levels=" + levels + ",desc=" + desc + ",icon=" + icon
                + "]";
    }
}
