/*
 * Collects the attributes of one token: type, priority, label, title, hint and note come from the
 * constructor, while value, extra, data, fallback and tag are filled in later through setters.
 * Each later field is paired with a flag that its setter raises, so a caller can tell a field
 * never set from one set to null.
 */
package app.cache;

public class Token {
    private String type;
    private int priority;
    private String label;
    private String value;
    /**
     * The flags never go back to false, as no method clears them.
     */
    private boolean valueSet;
    private String extra;
    private boolean extraSet;
    private String title;
    private String hint;
    private char[] data;
    private boolean dataSet;
    private String fallback;
    private boolean fallbackSet;
    private String tag;
    private boolean tagSet;
    private String note;
 
    /**
     * All five setter-fed fields start null with their flags false.
     */
    public Token(String type,int priority,String label,String title,String hint,String note){
        this.type=type;
        this.priority=priority;
        this.label=label;
        this.value=null;
        this.valueSet=false;
        this.extra=null;
        this.extraSet=false;
        this.title=title;
        this.hint=hint;
        this.data=null;
        this.dataSet=false;
        this.fallback=null;
        this.fallbackSet=false;
        this.tag=null;
        this.tagSet=false;
        this.note=note;
    }
    
    public boolean hasType(){
        return type!=null;
    }
    
    public String getType(){
        return this.type;
    }
    
    public int getPriority(){
        return this.priority;
    }
    
    public String getLabel(){
        return this.label;
    }
    
    public String getValue(){
        return this.value;
    }
    
    public void setValue(String value){
        this.value=value;
        this.valueSet=true;
    }
    
    public boolean isValueSet(){
        return this.valueSet;
    }
    
    public String getExtra(){
        return this.extra;
    }
    
    public void setExtra(String extra){
        this.extra=extra;
        this.extraSet=true;
    }
    
    public boolean isExtraSet(){
        return this.extraSet;
    }
    
    public String getTitle(){
        return this.title;
    }
    
    public String getHint(){
        return this.hint;
    }
    
    public char[] getData(){
        return this.data;
    }
    
    public void setData(char[] data){
        // The array is stored by reference, so changes the caller makes to it show up through
        // getData.
        this.data=data;
        this.dataSet=true;
    }
    
    /**
     * A null array counts as length 0, so dataLength alone cannot tell null from an empty array.
     */
    public int dataLength(){
        return this.data!=null?this.data.length:0;
    }
    
    public boolean isDataSet(){
        return this.dataSet;
    }

    public String getFallback(){
        return this.fallback;
    }
    
    public void setFallback(String s){
        // Like the other setters, passing null still marks the fallback as set.
        this.fallback=s;
        this.fallbackSet=true;
    }
    
    public boolean isFallbackSet(){
        return this.fallbackSet;
    }

    public String getTag(){
        return this.tag;
    }
    
    public void setTag(String tag){
        this.tag=tag;
        this.tagSet=true;
    }

    public boolean isTagSet(){
        return this.tagSet;
    }
    
    public String getNote(){
        return this.note;
    }
}// class Token
