/*
 * One titled group of result rows, held as parallel name and value lists that must stay the same
 * length.
 */
package uk.selteza.uknagarelection.a.a;

import java.util.ArrayList;
import java.util.List;

public class ResultGroup {

    public String title;
    public final List<String> names = new ArrayList<String>();
    public final List<String> values = new ArrayList<String>();

    public ResultGroup(String title) {
        this.title = title;
    }
}
