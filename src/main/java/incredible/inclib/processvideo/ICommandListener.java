package incredible.inclib.processvideo;

public interface ICommandListener {
    
    void onSuccess();
    
    /**
     * type carries a percentage (0-100) and progress the elapsed media time in milliseconds.
     */
    void onProgress(int type, float progress);
    
    void onFailure();
    
}
