/*
 * Reads everything from a given InputStreamReader into one char array and hands it out through a
 * MutableObject, keeping it for later calls when keepFlag is set and closing the reader afterwards
 * when closeFlag is set. It offers no URL or directory, and its buffered text can be read or
 * replaced as a String.
 */
package app.cache;

import app.debug.Debug;
import app.value.MutableObject;
import app.value.MutableString;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

public class StreamSource extends AttributeReader {
    private InputStreamReader reader;
    private boolean keepFlag;
    private boolean closeFlag;
    private char[] data;
    
    public StreamSource(InputStreamReader reader, boolean keepFlag, boolean closeFlag){
        this.data=null;
        this.reader=reader;
        this.keepFlag=keepFlag;
        this.closeFlag=closeFlag;
        this.data=null;
    }

    int loadInto(MutableObject output){
        int resultCode=1; // 1: ok, 3: failure
        // Once a stream is drained it cannot be read again, so keepFlag is what lets later calls
        // still get the text.
        if (keepFlag && this.data!=null) {
            output.setValue(this.data);
            return resultCode;
        }
        try {
            int length=0,charactersRead=0;
            Vector vector=new Vector();
            char[] array=new char[8192];
            // Reading stops at the first read returning 0 or less, which is -1 at the end of the
            // stream.
            while ((charactersRead=reader.read(array))>0){
                length+=charactersRead;
                char[] newArray=new char[charactersRead];
                System.arraycopy(array,0,newArray,0,charactersRead);
                vector.addElement(newArray);
            }// while
            this.data=new char[length];
            int nextIndex=0;
            for (int index=0; index<vector.size(); index++){
                char[] newArray=(char[])vector.elementAt(index);
                int amount=newArray.length;
                System.arraycopy(newArray,0,this.data,nextIndex,amount);
                nextIndex+=amount;
            }// for
        } catch (Exception e){
            if (Debug.enabled) e.printStackTrace();
            return 3;
        } finally {
            try {
                // With closeFlag unset the reader stays open for the caller, even after a failure.
                if (closeFlag)if (reader!=null) reader.close();
            } catch (Exception e){}
        }
        output.setValue(this.data);
        if (!keepFlag) this.data=null;
        return resultCode;
    }
    
    public InputStreamReader getReader(){
        return this.reader;
    }

    public URL toUrl(){
        return null;
    }

    boolean fillDirectory(MutableString returnValue){
        return false;
    }
    
    public boolean isKeepFlag(){
        return this.keepFlag;
    }
    
    public char[] getData(){
        return this.data;
    }
    
    public String getText(){
        return this.data==null?null:new String(this.data);
    }

    /**
     * Replacing the data means a later loadInto with keepFlag returns this text without reading
     * the stream.
     */
    public void setText(String s){
        this.data=s.toCharArray();
    }

}// class StreamSource
