/*
 * Holds an id, an index and two optional strings, all fixed at construction; a binding counts as
 * bound only when the id is set and at least one of the two strings is non-null.
 */
package app.cache;

public class Binding {
    private String id;
    private int index;
    private String first;
    private String second;
    
    public Binding(String id, int index, String first, String second){
        this.id=id;
        this.index=index;
        this.first=first;
        this.second=second;
    }

    public boolean isBound(){
        return this.id!=null && (this.first!=null || this.second!=null);
    }

    public String getId(){
        return this.id;
    }
    
    public int getIndex(){
        return this.index;
    }
    
    public String getFirst(){
        return this.first;
    }
    
    public String getSecond(){
        return this.second;
    }
    
}// class Binding
