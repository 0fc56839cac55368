package app.cache;

import app.value.MutableBoolean;
import app.value.MutableInt;
import app.value.MutableLong;
import app.value.MutableObject;
import app.value.MutableString;
import java.net.URL;

/**
 * Parses the characters a subclass delivers as an XML document: an optional declaration, the
 * DOCTYPE name, one root element with attributes, nested elements and text. Comments and
 * processing instructions are skipped; an internal DTD subset is skipped unread. The same object
 * then reads attribute values from the tree.
 */
public abstract class AttributeReader {
    private char[] text;
    private int position;
    private int error;
    private String message;
    private Label document;
    private Markup root;

    /**
     * Stores the characters as a char array; returns 1 on success and 3 on failure.
     */
    abstract int loadInto(MutableObject output);

    public abstract URL toUrl();

    abstract boolean fillDirectory(MutableString returnValue);

    /**
     * Reads and parses the characters again on each call. A read failure gives error 3, a syntax
     * error gives error 4 with a message naming the line.
     */
    public boolean isValid(){
        // Results of an earlier call are cleared, so a failed reread leaves no stale tree.
        document=null;
        root=null;
        error=0;
        message=null;
        MutableObject output=new MutableObject();
        if (loadInto(output)!=1 || output.getValue()==null) {
            error=3;
            message="Could not read the document";
            return false;
        }
        // loadInto must store a char[]; any other object makes this cast fail.
        text=(char[])output.getValue();
        position=0;
        try {
            parseDocument();
        } catch (IllegalArgumentException e){
            root=null;
            error=4;
            message=e.getMessage();
        }
        // The characters are needed only while parsing; afterwards values are read from the Markup
        // tree alone.
        text=null;
        return error==0;
    }

    private void parseDocument(){
        while (true) {
            skipSpace();
            if (startsWith("<?")) skipPast("?>");
            else if (startsWith("<!--")) skipPast("-->");
            else if (startsWith("<!DOCTYPE")) {
                // 9 is the length of "<!DOCTYPE".
                position+=9;
                skipSpace();
                document=new Label(readName());
                // the internal subset is skipped, the documents need no DTD
                while (next()!='>') if (text[position-1]=='[') skipPast("]");
            } else break;
        }
        // After the prolog, anything other than '<' is an error, including an empty document.
        if (!startsWith("<")) throw syntaxError("Root element expected");
        root=parseElement(null);
        while (true) {
            skipSpace();
            // Only white space, comments and processing instructions may follow the root element.
            if (position==text.length) return;
            if (startsWith("<!--")) skipPast("-->");
            else if (startsWith("<?")) skipPast("?>");
            else throw syntaxError("Text after the root element");
        }
    }

    /**
     * Reads an element from its '<' to the end of its closing tag; all text between child
     * elements is kept, white space included.
     */
    private Markup parseElement(Markup parent){
        // Skips the '<' the caller has already seen.
        position++;
        Markup markup=new Markup(parent,readName(),null);
        while (true) {
            skipSpace();
            char c=next();
            if (c=='/') {
                expect('>');
                return markup;
            }
            if (c=='>') break;
            // Puts back the first character of the attribute name that next() just consumed.
            position--;
            String name=readName();
            skipSpace();
            expect('=');
            skipSpace();
            char quote=next();
            if (quote!='"' && quote!='\'') throw syntaxError("Quoted value expected for "+name);
            // The value runs to the same quote it opened with, so the other kind of quote may
            // appear inside it.
            if (!markup.addAttribute(new StringPair(name,readText(quote)))) throw syntaxError("Attribute "+name+" given twice");
        }
        // An element left unclosed runs into next() at the end of the text and gives "Unexpected
        // end of document".
        while (true) {
            if (startsWith("</")) {
                position+=2;
                if (!readName().equals(markup.getTag())) throw syntaxError("</"+markup.getTag()+"> expected");
                skipSpace();
                expect('>');
                return markup;
            }
            if (startsWith("<!--")) skipPast("-->");
            else if (startsWith("<?")) skipPast("?>");
            else if (startsWith("<")) markup.addMarkup(parseElement(markup));
            else markup.addText(readText('<'));
        }
    }

    /**
     * Reads up to the end character with entities replaced; a quote is consumed, a '<' is left.
     */
    private String readText(char end){
        StringBuffer buffer=new StringBuffer();
        char c;
        while ((c=next())!=end) {
            if (c=='&') c=readEntity();
            buffer.append(c);
        }
        // The '<' is put back so the loop in parseElement sees the tag it starts.
        if (end=='<') position--;
        return buffer.toString();
    }

    private char readEntity(){
        int start=position;
        while (next()!=';');
        // Leaves out the ';'. For "&amp;" the scan starts after '&' and the name is "amp".
        String name=new String(text,start,position-1-start);
        String[] names={"lt","gt","amp","apos","quot"};
        for (int index=0; index<names.length; index++){
            // The names and the characters run in parallel, so "lt" gives '<' and "quot" gives
            // '"'. Character references such as "&#60;" are rejected as unknown.
            if (names[index].equals(name)) return "<>&'\"".charAt(index);
        }
        throw syntaxError("Unknown entity &"+name+";");
    }

    private String readName(){
        int start=position;
        while (position<text.length && (Character.isLetterOrDigit(text[position]) || "_-.:".indexOf(text[position])>=0)) position++;
        if (position==start) throw syntaxError("Name expected");
        return new String(text,start,position-start);
    }

    private char next(){
        if (position>=text.length) throw syntaxError("Unexpected end of document");
        return text[position++];
    }

    private void expect(char c){
        if (next()!=c) throw syntaxError("'"+c+"' expected");
    }

    private boolean startsWith(String s){
        // The length test comes first, so no read goes past the end of the text.
        return position+s.length()<=text.length && new String(text,position,s.length()).equals(s);
    }

    /**
     * Throws through next() when the terminator never appears.
     */
    private void skipPast(String s){
        while (!startsWith(s)) next();
        position+=s.length();
    }

    private void skipSpace(){
        while (position<text.length && Character.isWhitespace(text[position])) position++;
    }

    private IllegalArgumentException syntaxError(String description){
        // Counts the newlines before the error position. With two '\n' before it, the line is 3.
        int line=1;
        for (int index=0; index<position && index<text.length; index++){
            if (text[index]=='\n') line++;
        }
        return new IllegalArgumentException(description+" (line "+line+")");
    }

    /**
     * 0 after a successful parse, 3 when the characters could not be read, 4 on a syntax error.
     */
    public int errorCode(){
        return this.error;
    }

    public String getErrorMessage(){
        return this.message;
    }

    /**
     * Carries the DOCTYPE name; null until a document with a DOCTYPE was parsed.
     */
    public Label getDocument(){
        return this.document;
    }

    public Markup getRoot(){
        return this.root;
    }

    public Markup getBody(){
        // Gives the same element as getRoot.
        return this.root;
    }

    /**
     * Gives null when the attribute is missing.
     */
    public String getAttributeValue(Markup markup, String name){
        MutableString value=new MutableString();
        return markup.readString(name,value)?value.getValue():null;
    }

    public String readAttribute(Markup markup, String name){ return getAttributeValue(markup,name); }
    public String getAttribute(Markup markup, String name){ return getAttributeValue(markup,name); }
    public String readString(Markup markup, String name){ return getAttributeValue(markup,name); }
    public String read(Markup markup, String name){ return getAttributeValue(markup,name); }
    public String getString(Markup markup, String name){ return getAttributeValue(markup,name); }

    /**
     * Returns false and leaves the value unchanged when the attribute is missing or not a number.
     */
    public boolean readLong(Markup markup, String name, MutableLong value){
        try {
            // A missing attribute reaches parseLong as null and fails like a non-number, so it
            // also returns false.
            value.setValue(Long.parseLong(getAttributeValue(markup,name)));
        } catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean readAttribute(Markup markup, String name, MutableLong value){ return readLong(markup,name,value); }

    public long read(Markup markup, String name, long defaultValue){
        // The default stays in the holder when readLong fails.
        MutableLong value=new MutableLong(defaultValue);
        readLong(markup,name,value);
        return value.getValue();
    }

    public boolean readInto(Markup markup, String name, MutableInt value){ return markup.readInt(name,value); }
    public boolean readInt(Markup markup, String name, MutableInt value){ return markup.readInt(name,value); }

    /**
     * Gives the default when the attribute is missing or not a whole number.
     */
    public int getInt(Markup markup, String name, int defaultValue){
        MutableInt value=new MutableInt(defaultValue);
        markup.readInt(name,value);
        return value.getValue();
    }

    public int getIntAttribute(Markup markup, String name, int defaultValue){ return getInt(markup,name,defaultValue); }
    public int readInt(Markup markup, String name, int defaultValue){ return getInt(markup,name,defaultValue); }
    public int read(Markup markup, String name, int defaultValue){ return getInt(markup,name,defaultValue); }

    /**
     * Gives the default when the attribute is missing or not one of the words Markup accepts.
     */
    public boolean readBoolean(Markup markup, String name, boolean defaultValue){
        MutableBoolean value=new MutableBoolean(defaultValue);
        markup.readBoolean(name,value);
        return value.getValue();
    }

    public boolean getBooleanAttribute(Markup markup, String name, boolean defaultValue){ return readBoolean(markup,name,defaultValue); }

}// class AttributeReader
