/*
 * Immutable site record of name, key and description. Opsi builds preference keys from the name
 * and fetches explanation text by the key.
 */
package astro.com.synastry.MyModels;

import java.io.Serializable;

public class Site implements Serializable {
    private final String name;
    private final String key;
    private final String description;

    public Site(String name, String key, String description){
        this.name = name;
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
