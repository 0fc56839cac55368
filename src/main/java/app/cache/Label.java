/*
 * Wraps one name fixed at construction; hasName tells whether it is non-null.
 */
package app.cache;

public class Label {
    private String name;
    
    public Label(String name){
        this.name=name;
    }
    
    public boolean hasName(){
        return this.name!=null;
    }
    
    public String getName(){
        return this.name;
    }
    
}// class Label
