package app.cache;

/**
 * Text content of a markup tree, created with mode TEXT.
 */
public class TextNode extends Mode {
    private String text;
    
    public TextNode(String text){
        super(TEXT);
        this.text=text;
    }
    
    public boolean hasText(){
        return this.text!=null;
    }
    
    /**
     * Null text is refused; otherwise it is stored or appended to the existing text.
     */
    public boolean appendText(String text){
        if (text==null) return false;
        if (this.text==null) {
            this.text=text;
        } else {
            this.text+=text;
        }
        return true;
    }
            
    public String getText(){
        return this.text;
    }
    
}// class TextNode
