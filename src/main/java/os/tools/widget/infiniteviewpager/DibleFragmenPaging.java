/*
 * Lets a host forbid swiping while a given logical page shows.
 */
package os.tools.widget.infiniteviewpager;

interface DibleFragmenPaging{
  boolean disablePagingFor(int pos);
}
