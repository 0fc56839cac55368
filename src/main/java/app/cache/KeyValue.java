/*
 * Pairs a key with a value fixed at construction; hasKey tells whether the key is non-null, while
 * the value may be null.
 */
package app.cache;

public class KeyValue {
    private String key;
    private String value;
    
    public KeyValue(String key, String value){
        this.key=key;
        this.value=value;
    }
    
    public boolean hasKey(){
        return this.key!=null;
    }
    
    public String getKey(){
        return this.key;
    }
    
    public String getValue(){
        return this.value;
    }
    
}// class KeyValue
