/*
 * A Vector of timestamped trace lines, each naming a class, method and source line plus the given
 * parameters. toString joins them under an "Out:" header.
 */
package os.tools.utils;

import java.util.Vector;

public class Tracer extends Vector {

    private final String name;

    public Tracer(String name) {
        this.name = name;
        trace(name);
    }

    public void trace(String ...params) {
        String postfix = "";
        if (params != null) {
            for (int i=0;i<params.length;i++)
                postfix+=" P"+i+": "+params[i];
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i=0;
        // Finds the first frame belonging to this class and records the frame after it. If there
        // is no match or the canonical name is null, index 4 is used.
        while ((i<stack.length) &&((getClass().getCanonicalName()==null) || !getClass().getCanonicalName().equals(stack[i].getClassName())))
            i++;
        if (i>=stack.length) i=3;
        i++;		// Siguiente al constructor de la clase
        StackTraceElement element = stack[i];
        add(System.currentTimeMillis()+":"+element.getClassName()+": "+element.getMethodName()+ ": "+element.getLineNumber() + postfix);
    }

    @Override
    public synchronized String toString() {
        StringBuilder data = new StringBuilder("Out:\n");
        for (int i=0;i<size();i++) {
            data.append(get(i));
            data.append("\n");
        }
        return data.toString();
    }
}
