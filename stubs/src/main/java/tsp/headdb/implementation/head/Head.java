// Stand-in for HeadDB's head (tsp.headdb.implementation.head.Head).
package tsp.headdb.implementation.head;

import lombok.Getter;

@Getter
public class Head {
    private final String name;
    /** The skin value, in base 64. */
    private final String texture;

    public Head(String name, String texture) {
        this.name = name;
        this.texture = texture;
    }
}
