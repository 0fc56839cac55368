/*
 * Holds a setting's name, value, type and enabled flag, all fixed at construction and read back
 * through getters; nothing here checks or converts the value against the type.
 */
package app.cache;

public class Setting {
    private String name;
    private String value;
    private String type;
    private boolean enabled;
    
    public Setting(String name, String value, String type, boolean enabled){
        this.name=name;
        this.value=value;
        this.type=type;
        this.enabled=enabled;
    }
    
    public String getName(){
        return this.name;
    }
    
    public String getValue(){
        return this.value;
    }
    
    public String getType(){
        return this.type;
    }
    
    public boolean isEnabled(){
        return this.enabled;
    }

}// class Setting
