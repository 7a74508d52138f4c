package unnamed;

/**
 * Singleton holding a single string value
 */
final class SharedStringHolder {
    private String value=null;
    /**
     * Created once when the class loads. The value stays null until setText is called.
     */
    private static SharedStringHolder instance=new SharedStringHolder();;

    private SharedStringHolder() {
    }

    public static SharedStringHolder getInstance() {
        return instance;
    }

    public final void setText(String value){
        this.value=value;
    }

    public final String getValue(){
        return value;
    }
}
