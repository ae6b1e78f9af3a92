/*
 * Splits a command line into an argument array with a small state machine that reads the string
 * one character at a time. The state records whether the scanner is between tokens, inside an
 * unquoted token, or inside single or double quotes. A separate flag records that the previous
 * character was a backslash. Quoted and unquoted pieces with no space between them join into one
 * token. A string that ends inside quotes or after a lone backslash raises ParseException.
 */
package os.tools.utils.cmdsplitter;

import java.util.Vector;

public class CmdSplitter {
    public static class ParseException extends Exception {
        private static final long serialVersionUID = 1L;
        public ParseException(String msg) {
            super(msg);
        }
    }
    enum Status { BETWEEN , FREE , SINGLE_QUOTE , DOUBLE_QUOTE }
    
    /**
     * Closing character for each state, indexed by Status ordinal. A space ends an unquoted token
     * and each quote ends its own quoted section. The BETWEEN entry is never read.
     */
    static private char cmpChars[] = new char[]{ ' ', ' ', '\'', '"' };
    
    /**
     * Example: cp "my file" x\ y gives cp, my file and x y. A null command gives an empty array.
     */
    public static String[] split(String command) throws ParseException {
        String[] ret;
        
        if ( command== null)
            ret = new String [0];
        else {
            Vector<String> v = new Vector<String>();
            StringBuilder sb = new StringBuilder();
            Status st = Status.BETWEEN;
            // Set after a backslash. The next character is then appended as it is, even a space or
            // a quote, and inside single quotes as well as double quotes.
            boolean wsc = false;
            
            for ( int index = 0 ; index < command.length() ; index++) {
                char c = command.charAt(index);
                switch (st) {
                case BETWEEN:
                    switch (c) {
                    // Only the space character separates tokens. A tab or any other character
                    // starts or continues a token.
                    case ' ':
                        break;
                    case '\'':
                        st = Status.SINGLE_QUOTE;
                        sb = new StringBuilder();
                        break;
                    case '"':
                        st = Status.DOUBLE_QUOTE;
                        sb = new StringBuilder();
                        break;
                    case '\\':
                        st = Status.FREE;
                        sb = new StringBuilder();
                        wsc = true;
                        break;
                    default:
                        st = Status.FREE;
                        sb = new StringBuilder();
                        sb.append(c);
                        break;
                    }
                    break;
                case FREE:
                    // No bajar la guadia ya que tenemos que procesar las barras invertidas en FREE
                    if ( ! wsc && c == cmpChars[Status.DOUBLE_QUOTE.ordinal() ]) {
                        st = Status.DOUBLE_QUOTE;
                        break;
                    }
                    if ( ! wsc && c == cmpChars[Status.SINGLE_QUOTE.ordinal() ]) {
                        st = Status.SINGLE_QUOTE;
                        break;
                    }
                    // FREE sigue con el mismo tratamiento que las comillas
                case DOUBLE_QUOTE:
                case SINGLE_QUOTE:
                    // FREE falls through to here, so st may be FREE, and then the matching
                    // character is the space that ends the token.
                    if ( ! wsc && c == cmpChars[st.ordinal()]) {
                        // Si estamos como free al encontrar con la quote de cierre cerramos el token,
                        // si no estamos como free (estamos en modo quote ) al encontrar
                        // la quote de cierre cerramos quote.
                        if ( st == Status.FREE ) {
                            v.add( sb.toString() );
                            st = Status.BETWEEN;
                        } else
                            st = Status.FREE;
                    } else if ( wsc) {
                        sb.append(c);
                        wsc = false;
                    } else if ( c == '\\')
                        // Se activa el proximo caracter con \
                        wsc = true;
                    else
                        sb.append(c);
                    break;
                default:
                    throw new RuntimeException("UX");
                }
            }
            if (wsc)
                throw new ParseException("Unfinished escape secuence");

            // An unquoted token that runs to the end of the string has no closing space, so it is
            // added here. A closed empty pair such as '' also ends in FREE and so yields an empty
            // token.
            if ( st == Status.FREE) {
                v.add( sb.toString() );
                st = Status.BETWEEN;
            }
            if ( st != Status.BETWEEN)
                throw new ParseException("Unfinished status "+st );
            
            ret = new String[v.size()];
            for ( int i = 0 ; i < ret.length ; i++)
                ret[i] = v.get(i);
        }
        return ret;
    }
    

}
