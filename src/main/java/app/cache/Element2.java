/*
 * Describes an element with a name and one payload: attributes or a node chosen once through
 * setup, or a list of Command children grown by mergeChildren, which skips texts already present.
 * isValid checks that a name and a matching payload exist, and findChild looks children up by
 * text.
 */
package app.cache;

import java.util.Vector;

public class Element2 {
    final public static int KIND_0=0;
    final public static int KIND_1=1;
    final public static int KIND_2=2;
    final public static int KIND_3=3;
    final public static int KIND_4=4;
    private String name;
    private int kind;
    private Vector attributes;
    private Node node;
    private Vector children;

    public Element2(String name){
        this.name=name;
        this.kind=KIND_0;
        this.attributes=null;
        this.node=null;
        this.children=null;
    }

    /**
     * Valid means a name plus one payload: attributes for KIND_3, a node for KIND_4, or children
     * for any kind.
     */
    public boolean isValid(){
        return this.name!=null && (
            (this.kind==KIND_3 && this.attributes!=null) ||
            (this.kind==KIND_4 && this.node!=null) ||
            (this.children!=null)
        );
    }

    public boolean setup(int kind, Vector attributes, Node node){
        // Setup succeeds only while the element is untouched, so a second call returns false; a
        // call passing KIND_0 and two nulls leaves it open for another try.
        if (this.kind!=KIND_0 || this.attributes!=null || this.node!=null) return false;
        this.kind=kind;
        this.attributes=attributes;
        this.node=node;
        return true;
    }
    
    public boolean mergeChildren(Vector list){
        if (list==null) return true;
        // With no children yet the given vector is adopted as is rather than drained, so the
        // caller's list and this element's children become the same object.
        if (this.children==null) {
            this.children=list;
            return true;
        }
        // Each pass takes the head of the list and removes it, so the list ends empty; for example
        // children with texts a, b merged with a list b, c, c become a, b, c, since texts are
        // compared null-safely.
        int count=list.size();
        while (count>0) {
            Command currentChild=(Command)list.elementAt(0);
            // look for an existing child with the same text
            boolean foundThisChild=false;
            for (int index=0; index<this.children.size(); index++){
                Command existingChild=(Command)this.children.elementAt(index);
                String existingText=existingChild.getText();
                if (existingText==null ? currentChild.getText()==null : existingText.equals(currentChild.getText())){
                    foundThisChild=true;
                    break;
                }
            } // for
            if (foundThisChild){
                list.removeElementAt(0);
            } else {
                this.children.addElement(currentChild);
                list.removeElementAt(0);
            }
            count--;
        }// while
        return true;
    }

    public String getName(){
        return this.name;
    }

    public int getKind(){
        return this.kind;
    }

    public Vector getAttributes(){
        return this.attributes;
    }

    public Node getNode(){
        return this.node;
    }

    public Vector getChildren(){
        return this.children;
    }
    
    public Command findChild(String name){
        if (this.children==null || name==null) return null;
        // search the children by text
        for (int index=0; index<this.children.size(); index++){
            Command child=(Command)this.children.elementAt(index);
            // A child with null text never matches, and the first match wins.
            if (name.equals(child.getText())){
                return child;
            }
        }// for
        return null;
    }
    
}// class Element2
