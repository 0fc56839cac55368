/*
 * Builds a tree node with an optional name and children added one at a time, plus position and
 * index numbers that start at 0 and are set from outside.
 */
package app.cache;

import java.util.Vector;

public class Node {
    final public static int TYPE_0=0,TYPE_1=1,TYPE_2=2,TYPE_3=3;
    final public static int LEVEL_0=0,LEVEL_1=1,LEVEL_2=2;
    private String name;
    private Vector children;
    private int position;
    private int index;
    
    public Node(String name){
        this.name=name;
        this.children=null;
        this.position=0;
        this.index=0;  
    }
    
    /**
     * A node counts as having content once it has a name or at least one child.
     */
    public boolean hasContent(){
        return name!=null || children!=null;
    }
    
    public void addChild(Node child){
        // The vector is created on the first child, so childCount returns 0 until then.
        if (children==null) children=new Vector();
        children.addElement(child);  
    }
    
    public String getName(){
        return this.name;
    }

    public void setPosition(int position){
        this.position=position;
    }
    
    public int getPosition(){
        return this.position;
    }
    
    public void setIndex(int index){
        this.index=index;
    }
    
    public int getIndex(){
        return this.index;
    }

    public Vector getChildren(){
        return this.children;
    }
    
    public int childCount(){
        return this.children!=null?this.children.size():0;
    }
}// class Node
