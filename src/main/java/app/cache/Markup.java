/*
 * Keeps a markup element's attributes and its ordered items, where adjacent text added through
 * addText is merged into one TextNode. The items can be flattened into plain text, or rendered as
 * escaped markup in which each nested element's attribute values come from an AttributeReader.
 * Attribute lookups by name back typed reads of integers, strings and booleans.
 */
package app.cache;

import app.value.MutableBoolean;
import app.value.MutableInt;
import app.value.MutableString;
import java.util.Vector;

/**
 * Element of a markup tree with a tag, attributes and an ordered list of text and element
 * children; created with mode ELEMENT.
 */
public class Markup extends Mode {
    private Markup parent;
    private String tag;
    /**
     * Both vectors are created on first add and stay null while empty; removeChild sets items back
     * to null when its last entry goes.
     */
    private Vector attributes,items;
    
    public Markup(Markup parent, String tag, Vector attributes){
        super(ELEMENT);
        this.parent=parent;
        this.tag=tag;
        this.attributes=attributes;
        this.items=null;
    }
    
    public boolean hasTag(){
        return this.tag!=null;
    }
    
    public boolean isRoot(){
        return this.parent==null;
    }

    /**
     * Text added right after another text item is appended to it, so consecutive calls never
     * produce two neighbouring TextNodes; text after an element starts a new node.
     */
    public boolean addText(String text){
        if (text==null) return false;
        // no children exist or the last child is not TextNode
        if (items==null || items.size()==0) return addTextNode(new TextNode(text));
        Mode child=(Mode)items.elementAt(items.size()-1);
        if (child.isText()){
            return ((TextNode)child).appendText(text);
        } else {
            return addTextNode(new TextNode(text));
        }
    }
    
    /**
     * Returns null when there are no items; otherwise text items are joined in order and nested
     * elements are included only when recursive, e.g. items a, <b>b</b>, c give abc recursively
     * and ac otherwise.
     */
    public String renderText(boolean recursive){
        if (items==null) return null;
        String text="";
        for (int index=0; index<items.size(); index++){
            Mode child=(Mode)items.elementAt(index);
            if (child.isText()) {
                TextNode textNode=(TextNode)child;
                String segment=textNode.getText();
                if (segment!=null) text+=segment;
            } else
            if (recursive){
                if (child.isElement()){
                    Markup markup=(Markup)child;
                    String segment=markup.renderText(recursive);
                    if (segment!=null) text+=segment;
                }
            }
        }
        return text;
    }
    
    /**
     * Replaces the four characters less-than, greater-than, ampersand and double quote with
     * entities and copies every other character unchanged.
     */
    private String escapeXml(String text){
        StringBuffer output=new StringBuffer();
        for (int index=0; index<text.length(); index++){
            char c=text.charAt(index);
            switch (c){
                case '<':
                    // &lt; (less than)
                    // <
                    output.append("&lt;");
                    break;
                case '>':
                    // &gt; (greater than)
                    // >
                    output.append("&gt;");
                    break;
                case '&':
                    // &amp; (ampersand)
                    // &
                    output.append("&amp;");
                    break;
                case '"':
                    // &quot; (quotation)
                    // "
                    output.append("&quot;");
                    break;
                default:
                    output.append(c);
                    break;
            }
        }
        return output.toString();
    }
    
    /**
     * Nested elements are rendered with their attributes resolved through the resolver; text at
     * every level is escaped, while the tags of nested elements are kept as markup.
     */
    public String render(AttributeReader resolver){
        // This element's own tag and attributes are not written; only its items are.
        if (items==null) return null;
        String text="";
        for (int index=0; index<items.size(); index++){
            Mode child=(Mode)items.elementAt(index);
            if (child.isText()) {
                TextNode textNode=(TextNode)child;
                String segment=textNode.getText();
                if (segment!=null) text+=escapeXml(segment);
            } else
            if (child.isElement()){
                Markup markup=(Markup)child;
                // The child's content is rendered first, recursively with the same resolver.
                String segment=markup.render(resolver);
                // attributes
                String tag=markup.getTag();
                Vector attributes=markup.getAttributes();
                if (attributes!=null && attributes.size()>0){
                    String attributeList="";
                    for (int attributeIndex=0; attributeIndex<attributes.size(); attributeIndex++){
                        StringPair pair=(StringPair)attributes.elementAt(attributeIndex);
                        // The value written is whatever the resolver returns for this element and
                        // name, not the second string of the stored pair; for a resolver returning
                        // x&y for id the tag becomes b id="x&amp;y".
                        String value=resolver.getAttributeValue(markup,pair.getFirst());
                        // replace null attribute value with empty string
                        if (value==null) value="";
                        // escape xml reserved characters in attribute values
                        attributeList+=" "+pair.getFirst()+"=\""+escapeXml(value)+"\"";
                    }
                    if (attributeList.length()>0){
                        tag+=attributeList;
                    }
                }
                // the closing tag carries only the element name
                if (segment!=null) {
                    text+="<"+tag+">"+segment+"</"+markup.getTag()+">";
                } else {
                    // A child with no items still gets an empty open and close tag pair.
                    text+="<"+tag+"></"+markup.getTag()+">";
                }
            }
        }
        return text;
    }
    
    /**
     * Parses the attribute's second string as an Integer; a missing attribute, a null or a
     * non-numeric value returns false and leaves returnValue unset.
     */
    public boolean readInt(String key, MutableInt returnValue){
        StringPair pair=findAttribute(key);
        if (pair==null) return false;
        try {
            returnValue.setValue(new Integer(pair.getSecond()));
        } catch (Exception e){
            return false;
        }
        return true;
    }
    
    public boolean readString(String key, MutableString returnValue){
        StringPair pair=findAttribute(key);
        if (pair==null) return false;
        returnValue.setValueRaw(pair.getSecond());
        return true;
    }
    
    /**
     * Only the listed words are recognised, case-sensitively; any other value returns false
     * without touching returnValue, as does a missing attribute.
     */
    public boolean readBoolean(String key, MutableBoolean returnValue){
        StringPair pair=findAttribute(key);
        if (pair==null) return false;
        String value=pair.getSecond();
        // true
        if (value.equals("1") || value.equals("true") || value.equals("yes") || value.equals("ja") || value.equals("enabled") || value.equals("activated") || value.equals("ok")) {
            returnValue.setValue(true);
            return true;
        }
        // false
        if (value.equals("0") || value.equals("false") || value.equals("no") || value.equals("nein") || value.equals("disabled") || value.equals("deactivated") || value.equals("canceled")) {
            returnValue.setValue(false);
            return true;
        }
        return false;
    }
        
    /**
     * The child's parent is fixed by its constructor; adding it here does not change it, and
     * children without a tag are rejected.
     */
    public boolean addMarkup(Markup child){
        if (child==null || !child.hasTag()) return false;
        if (items==null) {
            items=new Vector();
        }
        items.addElement(child);
        return true;
    }
    
    public void removeChild(Mode child){
        items.removeElement(child);
        if (items.size()==0) items=null;
    }
    
    public boolean addTextNode(TextNode child){
        // Only text nodes that actually hold text are stored.
        if (child==null || !child.hasText()) return false;
        if (items==null) {
            items=new Vector();
        }
        items.addElement(child);
        return true;
    }
    
    /**
     * A pair without a first string or whose name is already present is rejected, so names added
     * here stay unique.
     */
    public boolean addAttribute(StringPair pair){
        if (pair==null || !pair.hasFirst()) return false;
        if (findAttribute(pair.getFirst())!=null) return false;
        if (attributes==null) {
            attributes=new Vector();
        }
        attributes.addElement(pair);
        return true;
    }
    
    /**
     * Removal goes through Vector.removeElement, which drops the first equal entry; true is
     * returned whether or not the pair was present.
     */
    public boolean removeAttribute(StringPair pair){
        if (pair==null) return false;
        attributes.removeElement(pair);
        return true;
    }
        
    /**
     * Returns the first pair whose name matches exactly.
     */
    public StringPair findAttribute(String name){
        if (attributes==null || name==null) return null;
        for (int index=0; index<attributes.size(); index++){
            StringPair pair=(StringPair)attributes.elementAt(index);
            if (pair.getFirst().equals(name)){
                return pair;
            }
        }
        return null;
    }
    
    public Markup getParent(){
        return this.parent;
    }
    
    public String getTag(){
        return this.tag;
    }
    
    public Vector getAttributes(){
        return this.attributes;
    }
    
    public Vector getItems(){
        return this.items;
    }
    
    public int itemCount(){
        return this.items!=null?this.items.size():0;
    }
    
}// class Markup
