/*
 * Keeps one command record: an optional text, a numeric code, an argument vector, a level and a
 * source string, all fixed by the constructor and read back through getters.
 */
package app.cache;

import java.util.Vector;

public class Command {
    /**
     * Code values run 0 to 8, then 20 and 21; the constructor accepts any int, so nothing here
     * ties a command to these constants.
     */
    final public static int CODE_0=0;
    final public static int CODE_1=1;
    final public static int CODE_2=2;
    final public static int CODE_3=3;
    final public static int CODE_4=4;
    final public static int CODE_5=5;
    final public static int CODE_6=6;
    final public static int CODE_7=7;
    final public static int CODE_8=8;
    final public static int CODE_20=20;
    final public static int CODE_21=21;
    final public static int LEVEL_0=0;
    final public static int LEVEL_1=1;
    final public static int LEVEL_2=2;
    final public static int LEVEL_3=3;
    private String text;
    private int code;
    private Vector args;
    private int level;
    private String source;

    public Command(String text, int code, Vector args, int level, String source){
        this.text=text;
        this.code=code;
        // The argument vector is stored by reference, so changes made through getArgs or by the
        // caller show up in this command.
        this.args=args;
        this.level=level;
        this.source=source;
    }

    public boolean hasText(){
        return this.text!=null;
    }

    public String getText(){
        return this.text;
    }

    public int getCode(){
        return this.code;
    }

    public Vector getArgs(){
        return this.args;
    }

    public int getLevel(){
        return this.level;
    }

    public String getSource(){
        return this.source;
    }

}// class Command
