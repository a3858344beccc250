/* Stand-in for the CFML server's compiler (the host of the analyzer, which can't be had here). */
package coldfusion.compiler;

/**
 * A token of the page: its text and the line it starts on.
 */
public class Token {
    public String image;
    public int beginLine;

    public Token(String image, int beginLine) {
        this.image = image;
        this.beginLine = beginLine;
    }

    public String toString() {
        return image;
    }
}
