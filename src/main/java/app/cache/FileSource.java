/*
 * Reads a whole file into one char array, decoding with the named encoding or the platform
 * default, and rejects empty files and those whose char count disagrees with the byte size the
 * encoding implies. The array reaches callers through a MutableObject and is kept for later calls
 * only with keepContent. The path also yields a file URL and its parent directory.
 */
package app.cache;

import app.value.MutableObject;
import app.value.MutableString;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Vector;

public class FileSource extends AttributeReader {
    private String path;
    private boolean keepContent;
    private char[] content;
    private String encoding;
    
    public FileSource(String path, boolean keepContent, String encoding){
        this.content=null;
        this.path=path;
        this.keepContent=keepContent;
        this.encoding=encoding;
        this.content=null;
    }
    
    public FileSource(String path, boolean keepContent){
        this(path,keepContent,null);
    }

    int loadInto(MutableObject output){
        int resultCode=1; // 1: ok, 3: failure
        FileInputStream fileInputStream=null;
        BufferedReader bufferedReader=null;
        // With keepContent set, a loaded array is reused and the file is not read again; otherwise
        // every call reads the file afresh.
        if (keepContent && this.content!=null) {
            output.setValue(this.content);
            return resultCode;
        }
        try {
            File file=new File(this.path);
            long fileSize=file.length();
            if (fileSize==0) return 3;
            if (encoding!=null){
                fileInputStream=new FileInputStream(file);
                bufferedReader=new BufferedReader(new InputStreamReader(fileInputStream,encoding));
            } else {
                fileInputStream=new FileInputStream(file);
                bufferedReader=new BufferedReader(new InputStreamReader(fileInputStream));
            }
            int length=0,charactersRead=0;
            Vector vector=new Vector();
            char[] array=new char[8192];
            // Chunks of up to 8192 chars are copied into exact-size arrays and gathered in the
            // vector, since the total length is unknown until the end of the stream.
            while ((charactersRead=bufferedReader.read(array))>0){
                length+=charactersRead;
                char[] newArray=new char[charactersRead];
                System.arraycopy(array,0,newArray,0,charactersRead);
                vector.addElement(newArray);
            }// while
            if (encoding!=null){
                if (encoding.equals("UTF-16")){
                    // Plain UTF-16 allows two bytes for a leading byte order mark, so a 10-byte
                    // file must decode to exactly 4 chars.
                    if (length!=(fileSize-2)/2) {
                        return 3;
                    }
                } else 
                if (encoding.startsWith("UTF-16")){ // UTF-16BE and UTF-16LE (two bytes per character)
                    if (length!=fileSize/2) {
                        return 3;
                    }
                } else 
                // the length is not checked for UTF-8
                if (!encoding.equals("UTF-8")) {
                    if (length!=fileSize) {
                        return 3;
                    }
                }
            } else {
                // a default charset with more bytes per character is not checked, like UTF-8
                if (length!=fileSize && Charset.defaultCharset().newEncoder().maxBytesPerChar()==1) {
                    return 3;
                }
            }
            this.content=new char[length];
            int nextIndex=0;
            for (int index=0; index<vector.size(); index++){
                char[] newArray=(char[])vector.elementAt(index);
                int amount=newArray.length;
                System.arraycopy(newArray,0,this.content,nextIndex,amount);
                nextIndex+=amount;
            }// for
        } catch (Exception e){
            // Any exception, including an unsupported encoding name, ends in failure without
            // touching output.
            return 3;
        } finally {
            try {
                // Closing the reader also closes the stream under it, so the stream is closed
                // directly only when the reader was never built.
                if (bufferedReader!=null) bufferedReader.close();
                else if (fileInputStream!=null) fileInputStream.close();
            } catch (Exception e){}
        }
        output.setValue(this.content);
        // Without keepContent the field is cleared after handing out the array, so getContent then
        // returns null.
        if (!keepContent) this.content=null;
        return resultCode;
    }

    public URL toUrl(){
        try {
            // Separators are turned into slashes and the result becomes the path part of a file
            // URL with an empty host; any failure yields null.
            String urlPath=this.path.replace(File.separatorChar,'/');
            URL url=new URL("file","",urlPath);
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the absolute path cut before its last separator, e.g. /data/in/a.txt gives /data/in; it
     * returns false when building the path or the search fails, such as when no separator exists.
     */
    boolean fillDirectory(MutableString returnValue){
        returnValue.clear();
        try {
            File file=new File(this.path);
            String path=file.getAbsolutePath();
            int position=path.length()-1;
            // assuming File.separatorChar to be present at least once
            while (path.charAt(position)!=File.separatorChar) position--;
            String directory=path.substring(0,position);
            returnValue.setValueRaw(directory);
        } catch (Exception e){
            return false;
        }
        return true;
    }
    
    public String getPath(){
        return this.path;
    }
    
    public boolean isKeepContent(){
        return this.keepContent;
    }

    public char[] getContent(){
        return this.content;
    }
}// class FileSource
