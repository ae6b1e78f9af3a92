/*
 * Holds a widget id and the script id it runs, collected by SMWidgetDB while upgrading old widget
 * rows.
 */
package os.tools.widget;

class Pair {
    int wid_id;
    long script_id;
    public Pair(int id, long s_id ){
        wid_id = id;
        script_id = s_id;
    }
}
