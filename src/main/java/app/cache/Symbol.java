/*
 * Keeps a symbol's optional text, a kind and two strings, all fixed at construction; hasText tells
 * whether text is present, and the constructor accepts any int as kind, not only the three
 * constants.
 */
package app.cache;

public class Symbol {
    final public static int KIND_0=0;
    final public static int KIND_1=1;
    final public static int KIND_2=2;
    private String text;
    private int kind;
    private String first;
    private String second;

    public Symbol(String text, int kind, String first, String second){
        this.text=text;
        this.kind=kind;
        this.first=first;
        this.second=second;
    }

    public boolean hasText(){
        return this.text!=null;
    }

    public String getText(){
        return this.text;
    }

    public int getKind(){
        return this.kind;
    }

    public String getFirst(){
        return this.first;
    }

    public String getSecond(){
        return this.second;
    }

}// class Symbol
