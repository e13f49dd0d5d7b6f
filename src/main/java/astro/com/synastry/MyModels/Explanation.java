/*
 * Pairs an explanation text with the Site it came from; both are set by the constructor and only
 * read afterwards.
 */
package astro.com.synastry.MyModels;

import java.io.Serializable;

public class Explanation implements Serializable {

    private String text;
    private Site site;

    public Explanation(String text, Site site){
        this.text = text;
        this.site = site;
    }

    public String getText() {
        return text;
    }

    public Site getSite() {
        return site;
    }
}
